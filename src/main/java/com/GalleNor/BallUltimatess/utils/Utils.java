package com.GalleNor.BallUltimatess.utils;

public class Utils {

    /**
     * The app's signing certificate.
     */
    public static final byte[] SIGNER = new byte[]{};

    public static final long SIZE = 1113;
}
