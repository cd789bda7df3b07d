/*
 * Thin wrappers over android.util.Log that write any object under one fixed tag; a null argument
 * is logged as the text "null". These methods do not read DEBUG.
 */
package com.GalleNor.BallUltimatess.utils;

public class Log {

    /**
     * Prefix tag of log.
     */
    static final String TAG = "---------------------";

    /**
     * Debug flag.
     */
    public static final boolean DEBUG = true;

    public static void d(Object txt) {
        // When txt is null, null + "" becomes the string "null".
        android.util.Log.d(TAG, (txt != null ? txt.toString() : null + ""));
    }

    public static void e(Object txt) {
        android.util.Log.e(TAG, (txt != null ? txt.toString() : null + ""));
    }

    public static void i(Object txt) {
        android.util.Log.i(TAG, (txt != null ? txt.toString() : null + ""));
    }

    public static void w(Object txt) {
        android.util.Log.w(TAG, (txt != null ? txt.toString() : null + ""));
    }

}
