/*
 * Chooses, loads and shows ads for a free edition of an activity, and shows dialogs that send the
 * user to a store page given as a URI. onCreate must run first: it builds portrait and landscape
 * banner and native ad units plus one interstitial unit, then resetBannerAd picks the pair for the
 * current orientation and makes one view visible. A per-orientation priority index selects banner,
 * app-install native, content native or nothing. Each failed load with an error code other than 2
 * advances that index, hides every view and retries. A loaded native ad then triggers the
 * interstitial request.
 */
package com.dormevex.johngbalite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dormevex.ads.AdFrameLayout;
import com.dormevex.ads.BannerAdUnit;
import com.dormevex.ads.InterstitialAdUnit;
import com.dormevex.ads.NativeAdUnit;
import com.dormevex.common.EmuEnvironment;

/**
 * Registered as the callback for all five ad units, so their load results come back here and drive
 * the fallback between ad formats.
 */
public class LiteVersionHelper implements NativeAdUnit.Callback, InterstitialAdUnit.Callback, BannerAdUnit.Callback {

	/**
	 * Message codes posted to the handler passed to the constructor; the license dialog sends
	 * HANDLER_ID_CLOSE whichever way it is left.
	 */
	public static final int HANDLER_ID_SHOWMSG = 10000;
	public static final int HANDLER_ID_CLOSE = 10002;

	private static final int BAD_NONE = 0;
	private static final int BAD_BANNER = 1;
	private static final int BAD_APPINST = 2;
	private static final int BAD_CONTENT = 3;

	private static final boolean STRICT_AD_CHECK = false;

	/**
	 * Fallback orders indexed by mBAdPriorityP and mBAdPriorityL; each ends with BAD_NONE, where
	 * the index stops advancing. Portrait tries a banner first, landscape tries native ads first.
	 */
	private static final int BAD_PRIORITY_PORT[] = {
			BAD_BANNER, BAD_APPINST, BAD_CONTENT, BAD_NONE
	};
	private static final int BAD_PRIORITY_LAND[] = {
			BAD_APPINST, BAD_CONTENT, BAD_BANNER, BAD_NONE
	};

	private boolean mShowBAd = true;
	private boolean mShowIAd = true;
	private boolean mAdActive = false;

	private BannerAdUnit mCurrentBannerAdUnit = null;
	private NativeAdUnit mCurrentNativeAdUnit = null;

	private BannerAdUnit mBannerAdUnitP = null;
	private BannerAdUnit mBannerAdUnitL = null;
	private NativeAdUnit mNativeAdUnitP = null;
	private NativeAdUnit mNativeAdUnitL = null;
	private InterstitialAdUnit mInterstitialAdUnit = null;

	private boolean mShowMsg = false;

	private Activity mParentActivity = null;
	private Handler mHandler = null;
	private String mUri = null;
	private FirebaseAnalytics mAnalytics = null;

	/**
	 * Positions in BAD_PRIORITY_PORT and BAD_PRIORITY_LAND, kept apart so failures in one
	 * orientation do not move the other; both start at 0 and only grow.
	 */
	private int mBAdPriorityP = 0;
	private int mBAdPriorityL = 0;

	public LiteVersionHelper(Activity parent, Handler handler, String uri,
							  FirebaseAnalytics analytics) {
		mParentActivity = parent;
		mHandler = handler;
		mUri = uri;
		mAnalytics = analytics;

		// Initializes the Mobile Ads SDK with the application context before onCreate builds any
		// ad unit.
		MobileAds.initialize(parent.getApplicationContext(), "ADMOB_APP_ID_PLACEHOLDER");
	}

	private boolean isLandscape() {

		Resources resources = mParentActivity.getResources();

		return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * True when ads are not supported on this platform or either ad flag is set.
	 */
	public boolean getShowAd() {

		return !EmuEnvironment.isAdSupportedPlatform(mParentActivity) || mShowBAd || mShowIAd;
	}

	public boolean getShowInterstitialAd() {

		return mInterstitialAdUnit.getShow();
	}

	public boolean isAdActive() {

		return mAdActive;
	}

	/**
	 * Advances only the current orientation's index, clamped at the last slot; for portrait it
	 * goes 0, 1, 2, 3 and then stays 3. resetBannerAd then swaps the visible view to the new
	 * choice and loads it if needed.
	 */
	private void incrementBannerPriority() {

		if (isLandscape()) {
			mBAdPriorityL = (mBAdPriorityL < (BAD_PRIORITY_LAND.length - 1)) ?
					mBAdPriorityL + 1 :
					mBAdPriorityL;
		} else {
			mBAdPriorityP = (mBAdPriorityP < (BAD_PRIORITY_PORT.length - 1)) ?
					mBAdPriorityP + 1 :
					mBAdPriorityP;
		}

		resetBannerAd();
	}

	public void loadBannerAd() {

		// Both current units stay null until resetBannerAd has run, so a call before onCreate does
		// nothing.
		if (mCurrentBannerAdUnit != null && mCurrentNativeAdUnit != null) {
			boolean landscape = isLandscape();

			int bad = (landscape) ?
					BAD_PRIORITY_LAND[mBAdPriorityL] :
					BAD_PRIORITY_PORT[mBAdPriorityP];

			switch (bad) {
				case BAD_BANNER:
					mCurrentBannerAdUnit.loadAd();
					break;

				case BAD_APPINST:
					mCurrentNativeAdUnit.loadAppInstallAd();
					break;

				case BAD_CONTENT:
					mCurrentNativeAdUnit.loadContentAd();
					break;

				// Once the list is exhausted nothing is requested, so no failure callback arrives
				// to advance the index again.
				case BAD_NONE:
				default:
					break;
			}
		}
		return;
	}

	/**
	 * Needs onCreate first, because it dereferences all four units. Every view is hidden first so
	 * a rotation never leaves the other orientation's ad on screen.
	 */
	public void resetBannerAd() {
		mBannerAdUnitP.setVisibility(View.GONE);
		mBannerAdUnitL.setVisibility(View.GONE);

		mNativeAdUnitP.setVisibility(View.GONE);
		mNativeAdUnitL.setVisibility(View.GONE);

		boolean landscape = isLandscape();

		mCurrentBannerAdUnit = (landscape) ? mBannerAdUnitL : mBannerAdUnitP;
		mCurrentNativeAdUnit = (landscape) ? mNativeAdUnitL : mNativeAdUnitP;

		int showbad = (landscape) ?
				BAD_PRIORITY_LAND[mBAdPriorityL] :
				BAD_PRIORITY_PORT[mBAdPriorityP];

		// Any choice other than BAD_BANNER, including BAD_NONE, shows the native unit; with
		// BAD_NONE loadBannerAd then requests nothing.
		if (showbad == BAD_BANNER) {
			mCurrentBannerAdUnit.setVisibility(View.VISIBLE);
			// Loads only when getShow reports false, so a unit that already reports an ad is not
			// asked again.
			if (!mCurrentBannerAdUnit.getShow()) {
				loadBannerAd();
			}
		} else {
			mCurrentNativeAdUnit.setVisibility(View.VISIBLE);
			if (!mCurrentNativeAdUnit.getShow()) {
				loadBannerAd();
			}
		}
		return;
	}

	public void loadInterstitialAd() {
		// The unit is null before onCreate, and no request is made on unsupported platforms.
		if (EmuEnvironment.isAdSupportedPlatform(mParentActivity) && mInterstitialAdUnit != null) {
			mInterstitialAdUnit.loadAd();
		}
	}

	public boolean isInterstitialAdLoaded() {
		return (mInterstitialAdUnit == null) ?
				false :
				mInterstitialAdUnit.isLoaded();
	}

	public boolean showInterstitialAd() {
		return (!EmuEnvironment.isAdSupportedPlatform(mParentActivity) || mInterstitialAdUnit == null) ?
				false :
				mInterstitialAdUnit.showAd();
	}

	public void onCreate() {
		// On unsupported platforms the units are built with no-argument constructors and get no
		// views or callback, so the lifecycle methods below still have objects to call.
		if (!EmuEnvironment.isAdSupportedPlatform(mParentActivity)) {
			mBannerAdUnitP = new BannerAdUnit();
			mBannerAdUnitL = new BannerAdUnit();
			mNativeAdUnitP = new NativeAdUnit();
			mNativeAdUnitL = new NativeAdUnit();
			mInterstitialAdUnit = new InterstitialAdUnit();
		} else {
			mBannerAdUnitP =
					new BannerAdUnit((AdView) mParentActivity.findViewById(R.id.adViewPortrait), this);
			mBannerAdUnitL =
					new BannerAdUnit((AdView) mParentActivity.findViewById(R.id.adViewLandscape), this);

			mNativeAdUnitP =
					new NativeAdUnit("NATIVE_AD_UNIT_ID_PLACEHOLDER",
							"NATIVE_AD_UNIT_ID_PLACEHOLDER",
							(AdFrameLayout) mParentActivity.findViewById(R.id.frame_nadbase_portrait),
							mParentActivity,
							this
					);
			mNativeAdUnitL =
					new NativeAdUnit("NATIVE_AD_UNIT_ID_PLACEHOLDER",
							"NATIVE_AD_UNIT_ID_PLACEHOLDER",
							(AdFrameLayout) mParentActivity.findViewById(R.id.frame_nadbase_landscape),
							mParentActivity,
							this
					);

			mInterstitialAdUnit =
					new InterstitialAdUnit("INTERSTITIAL_AD_UNIT_ID_PLACEHOLDER",
							mParentActivity,
							this
					);
		}

		resetBannerAd();
	}

	/**
	 * Only the two banner units get pause, resume and destroy; the native and interstitial units
	 * get no lifecycle calls here.
	 */
	public void onPause() {
		mBannerAdUnitP.pause();
		mBannerAdUnitL.pause();
	}

	public void onResume() {
		mBannerAdUnitP.resume();
		mBannerAdUnitL.resume();
	}

	public void onDestroy() {
		mBannerAdUnitP.destroy();
		mBannerAdUnitL.destroy();
	}

	public void showNoticeDlg() {

		// mShowMsg keeps a second notice dialog from opening over an open one; cancelling and both
		// buttons clear it.
		if (!mShowMsg) {
			mShowMsg = true;

			AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.msg_notice_free_version);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mShowMsg = false;
				}
			});
			builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mShowMsg = false;
					showMarket();
				}
			});
			builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mShowMsg = false;
				}
			});
			builder.show();
		}
	}

	public void showLicenseErrorDlg() {

		// Skipped while the activity is finishing, so no dialog is attached to an activity that is
		// going away.
		if (!mParentActivity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.msg_notice_free_version);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling, buying and postponing all post HANDLER_ID_CLOSE, so the
					// handler's owner is told to close whatever the user picks.
					mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
				}
			});
			builder.setPositiveButton(R.string.button_purchase, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The store page opens in a new task before the close message is posted.
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mParentActivity.startActivity(it);
					mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
				}
			});
			builder.setNegativeButton(R.string.button_later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mHandler.sendEmptyMessage(HANDLER_ID_CLOSE);
				}
			});
			builder.show();
		}
	}

	public void showMarket() {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(mUri));
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Failures such as no app able to handle the URI are swallowed and the user stays where
		// they are.
		try {
			mParentActivity.startActivity(it);
		} catch (Exception e) {
			return;
		}
		return;
	}

	@Override
	public String[] getTestDevices() {
		// No test devices are registered with the ad units.
		String[] testDevices = new String[] {};

		return testDevices;
	}

	//for AdListener of Google Ad
	@Override
	public void onAdFailedToLoad(BannerAdUnit adBase, int errCode) {

		// Error code 2 leaves the priority unchanged and does not retry; any other code moves on,
		// e.g. a failed portrait banner makes the app-install native ad visible and requests it.
		switch (errCode) {
		case 2:
			break;

		default:
			incrementBannerPriority();
			loadBannerAd();
			break;
		}

		return;
	}

	@Override
	public void onAdLoaded(BannerAdUnit adBase) {
		mAdActive = true;
		mShowBAd = true;

		// Logged to Firebase Analytics with no parameters.
		mAnalytics.logEvent("show_banner_ad", null);
	}

	@Override
	public void onAdFailedToLoad(NativeAdUnit adBase, int errCode) {

		// Same fallback rule as for banners.
		switch (errCode) {
		case 2:
			break;

		default:
			incrementBannerPriority();
			loadBannerAd();
			break;
		}

		return;
	}

	@Override
	public void onAdLoaded(NativeAdUnit adBase) {
		mAdActive = true;
		mShowBAd = true;

		// A loaded native ad chains into the interstitial request, made directly without the
		// platform check in loadInterstitialAd.
		mInterstitialAdUnit.loadAd();

		// Native loads are logged under the same event name as banners.
		mAnalytics.logEvent("show_banner_ad", null);
	}

	/**
	 * Interstitial load results are ignored; only a shown interstitial is logged, below.
	 */
	@Override
	public void onAdFailedToLoad(InterstitialAdUnit adBase, int errCode) {

	}

	@Override
	public void onAdLoaded(InterstitialAdUnit adBase) {

	}

	@Override
	public void onAdShown(InterstitialAdUnit adBase) {

		mAnalytics.logEvent("show_interstitial_ad", null);
	}

	@SuppressLint("NewApi")
	private boolean isAirPlaneMode(Context context) {
		boolean result = false;
		// When isKitkatOrLater is false the global setting is not read and the result stays false.
		if (EmuEnvironment.isKitkatOrLater()) {
			// A missing setting defaults to 0, read as off; any nonzero value counts as on.
			int on = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
			if (on != 0) {
				result = true;
			}
		}
		return result;
	}

	private boolean isNetworkConnected(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// No active network gives null, counted as disconnected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * True only when all hold: ad-supported platform, isKitkatOrLater, airplane mode on and no
	 * connected network; e.g. airplane mode with Wi-Fi turned back on and connected gives false.
	 */
	public boolean isRestrictionEnabled(Context context) {

		boolean result = false;

		if (EmuEnvironment.isAdSupportedPlatform(context)) {
			if (EmuEnvironment.isKitkatOrLater()) {
				boolean apmode = isAirPlaneMode(context);
				boolean nwconnected = isNetworkConnected(context);

				if (apmode) {
					if (!nwconnected) {
						result = true;
					}
				}
			}
		}

		return result;
	}

}
