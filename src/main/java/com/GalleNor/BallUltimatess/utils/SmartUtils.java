/*
 * Limits how often Unity Ads interstitials are shown. initAds starts the SDK with the configured
 * game id. Each show method checks UnityAds.isReady and unityEnable, which share the oldShow
 * timestamp. unityEnable allows the first request at any time, and after that only once 2 minutes
 * (NORMAL) or 2 minutes 10 seconds (LONG) have passed since the last allowed show. showAds also
 * needs a 1-in-390 draw, showAdsBoolean a coin flip, and forceShowAds no draw.
 */
package com.GalleNor.BallUltimatess.utils;

import android.app.Activity;
import android.content.Context;

import com.unity3d.ads.UnityAds;

import java.util.Random;

public class SmartUtils {

    /**
     * The normal duration between Unity ads.
     */
    private static final long BETWEEN_DURATION_NORMAL_UNITY = 2 * 60 * 1000;

    /**
     * The long duration between Unity ads.
     */
    private static final long BETWEEN_DURATION_LONG_UNITY = BETWEEN_DURATION_NORMAL_UNITY + 10 * 1000;

    /**
     * Time of the last ad shown.
     */
    private static long oldShow = -1;

    /**
     * The Unity Ads game id.
     */
    private static final String UNITY_INTERSTITIAL_ADS = "YOUR_UNITY_GAME_ID";
    /**
     * Enum Duration
     */
    private enum Duration {NORMAL, LONG}

    /*
    * Init Ads.
    */
    public static void initAds(Context context) {
        initUnity(context);
    }

    /**
     * Initialize Unity Ads without a listener.
     */

    private static void initUnity(Context activity) {
        // The context is cast to Activity, so passing any other Context throws ClassCastException.
        UnityAds.initialize((Activity) activity, UNITY_INTERSTITIAL_ADS, null);
    }

    /**
     * Check Unity duration.
     */
    private static boolean unityEnable(Duration duration) {
        boolean enable;
        // A value of -1 means nothing has been shown yet; the first call stores the current time
        // and allows the show.
        if (oldShow == -1) {
            oldShow = System.currentTimeMillis();
            enable = true;
        } else {
            // Example: with oldShow at 0 and a call at 125000 ms, NORMAL needs 120000 and is
            // allowed, while LONG needs 130000 and is refused.
            enable = System.currentTimeMillis() - oldShow >= (duration == Duration.NORMAL ? BETWEEN_DURATION_NORMAL_UNITY : BETWEEN_DURATION_LONG_UNITY);
            if (enable) {
                oldShow = System.currentTimeMillis();
            }
        }
        return enable;
    }

    /**
     * Show ads
     */
    public static void showAds(Context context) {
        // nextInt(390) gives 0 to 389, so only 0 passes: a 1 in 390 chance.
        if (new Random().nextInt(390) < 1) {
            if (UnityAds.isReady() && unityEnable(Duration.LONG)) {
                // unityEnable has already set oldShow when it returns true, so this only moves it
                // to a slightly later time.
                oldShow = System.currentTimeMillis();
                UnityAds.show((Activity) context);
            }
        }
    }

    public static void showAdsBoolean(Context context) {
        if (new Random().nextBoolean()) {
            if (UnityAds.isReady() && unityEnable(Duration.NORMAL)) {
                UnityAds.show((Activity) context);
            }
        }
    }

    public static void forceShowAds(Context context) {
        if (UnityAds.isReady() && unityEnable(Duration.NORMAL)) {
            UnityAds.show((Activity) context);
        }
    }

    /**
     * Returns the same array instance held by Utils.
     */
    public static byte[] getSigner() {
        return Utils.SIGNER;
    }

    public static long getSize() {
        return Utils.SIZE;
    }

}
