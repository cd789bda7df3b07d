/*
 * Stand-in for the Google Mobile Ads SDK: no ad service is reachable here, so an ad never loads.
 * AdSize is the size an ad view asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
	/** The standard 320x50 dp banner */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
