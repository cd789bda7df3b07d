/*
 * Stand-in for the app's native ad unit (an ad library outside this source, over Google Mobile
 * Ads) that fills an AdFrameLayout with an app-install or content ad. No ad service is reachable
 * here, so an ad never loads: each load tells the callback, later on the main thread,
 * onAdFailedToLoad with the network error code (2); getShow is always false. A unit made with
 * no frame (platforms without ads) does nothing at all.
 */
package com.dormevex.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class NativeAdUnit {

	public interface Callback {
		String[] getTestDevices();

		void onAdLoaded(NativeAdUnit adUnit);

		void onAdFailedToLoad(NativeAdUnit adUnit, int errCode);
	}

	private final AdFrameLayout mFrame;
	private final Callback mCallback;

	public NativeAdUnit() {
		mFrame = null;
		mCallback = null;
	}

	public NativeAdUnit(String appInstallAdUnitId, String contentAdUnitId, AdFrameLayout frame,
			Context context, Callback callback) {
		mFrame = frame;
		mCallback = callback;
	}

	public void loadAppInstallAd() {
		postFailure();
	}

	public void loadContentAd() {
		postFailure();
	}

	private void postFailure() {
		if (mCallback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mCallback.onAdFailedToLoad(NativeAdUnit.this, AdRequest.ERROR_CODE_NETWORK_ERROR);
			}
		});
	}

	/** Whether an ad is shown: never */
	public boolean getShow() {
		return false;
	}

	public void setVisibility(int visibility) {
		if (mFrame != null)
			mFrame.setVisibility(visibility);
	}
}
