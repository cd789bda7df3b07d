/*
 * Stand-in for the Google Mobile Ads SDK: no ad service is reachable here, so an ad never loads.
 * AdListener hears the ad's events; here only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClosed() {
	}
}
