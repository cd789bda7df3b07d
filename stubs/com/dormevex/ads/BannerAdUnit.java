/*
 * Stand-in for the app's banner ad unit (an ad library outside this source, over Google Mobile
 * Ads). No ad service is reachable here, so a banner never loads: loadAd tells the callback,
 * later on the main thread, onAdFailedToLoad with the network error code (2); getShow is always
 * false. A unit made with no view (platforms without ads) does nothing at all.
 */
package com.dormevex.ads;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BannerAdUnit {

	public interface Callback {
		String[] getTestDevices();

		void onAdLoaded(BannerAdUnit adUnit);

		void onAdFailedToLoad(BannerAdUnit adUnit, int errCode);
	}

	private final AdView mAdView;
	private final Callback mCallback;

	public BannerAdUnit() {
		this(null, null);
	}

	public BannerAdUnit(AdView adView, Callback callback) {
		mAdView = adView;
		mCallback = callback;
	}

	public void loadAd() {
		if (mCallback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallback.onAdFailedToLoad(BannerAdUnit.this, AdRequest.ERROR_CODE_NETWORK_ERROR);
			}
		});
	}

	/** Whether an ad is shown: never */
	public boolean getShow() {
		return false;
	}

	public void setVisibility(int visibility) {
		if (mAdView != null)
			mAdView.setVisibility(visibility);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
