/*
 * Stand-in for the Google Mobile Ads SDK: no ad service is reachable here, so an ad never loads.
 * AdRequest is the (empty) request handed to loadAd.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	/** The failure code every load reports here: the ad server cannot be reached */
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
