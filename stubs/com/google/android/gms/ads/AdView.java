/*
 * Stand-in for the Google Mobile Ads SDK: no ad service is reachable here, so an ad never loads.
 * AdView is a real (empty) view group, usable in layouts and in code; it takes no room when its
 * size is wrap_content. loadAd tells the listener, later on the main thread, that the load failed
 * with ERROR_CODE_NETWORK_ERROR, as the real SDK would when offline.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener mAdListener = null;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/** Never loads: the listener set at delivery time hears the failure asynchronously. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdListener listener = mAdListener;
				if (listener != null)
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
			}
		});
	}
}
