/*
 * Stand-in for the Google Mobile Ads SDK: no ad service is reachable here, so an ad never loads.
 * AdSize is the size an ad view asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
	/** The standard 320x50 dp banner */
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
