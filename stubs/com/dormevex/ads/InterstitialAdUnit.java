/*
 * Stand-in for the app's interstitial ad unit (an ad library outside this source, over Google
 * Mobile Ads). No ad service is reachable here, so an ad never loads: loadAd tells the callback,
 * later on the main thread, onAdFailedToLoad with the network error code (2); isLoaded and
 * getShow are always false and showAd shows nothing (false). A unit made with no arguments
 * (platforms without ads) does nothing at all.
 */
package com.dormevex.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAdUnit {

	public interface Callback {
		String[] getTestDevices();

		void onAdLoaded(InterstitialAdUnit adUnit);

		void onAdFailedToLoad(InterstitialAdUnit adUnit, int errCode);

		void onAdShown(InterstitialAdUnit adUnit);
	}

	private final Callback mCallback;

	public InterstitialAdUnit() {
		mCallback = null;
	}

	public InterstitialAdUnit(String adUnitId, Context context, Callback callback) {
		mCallback = callback;
	}

	public void loadAd() {
		if (mCallback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallback.onAdFailedToLoad(InterstitialAdUnit.this,
						AdRequest.ERROR_CODE_NETWORK_ERROR);
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	/** @return whether an ad was shown: never */
	public boolean showAd() {
		return false;
	}

	/** Whether an ad is shown: never */
	public boolean getShow() {
		return false;
	}
}
