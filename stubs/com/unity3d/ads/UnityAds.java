/*
 * Stand-in for the Unity Ads SDK: no ad service is reachable here, so no ad is ever ready.
 * initialize does nothing, isReady is always false and show does nothing.
 */
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

	private UnityAds() {
	}

	/** listener: the SDK's event listener; the app passes null, and nothing would be told anyway */
	public static void initialize(Activity activity, String gameId, Object listener) {
	}

	public static boolean isReady() {
		return false;
	}

	public static void show(Activity activity) {
	}
}
