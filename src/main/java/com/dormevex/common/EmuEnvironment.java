package com.dormevex.common;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.io.FileFilter;

/**
 * What the device is and offers: OS version checks, touch screen, storage, navigation bar.
 */
public class EmuEnvironment {

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isKitkatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/** true when the device has a touch screen */
	public static boolean isExistTouchScreen(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	/** The folder the ROM search starts from when none is chosen: the root of external storage */
	public static String getDefaultRomDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** The entries of a folder, null when it can't be read */
	public static File[] listFiles(File dir, FileFilter filter) {
		return dir.listFiles(filter);
	}

	/** Ads are shown on phones and tablets, not on TVs */
	public static boolean isAdSupportedPlatform(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION;
	}

	/** Width of the navigation bar beside the content: the real screen width less the usable width */
	public static int getNavigationBarWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics real = new DisplayMetrics();
		DisplayMetrics usable = new DisplayMetrics();
		display.getRealMetrics(real);
		display.getMetrics(usable);
		return Math.max(0, real.widthPixels - usable.widthPixels);
	}

	/** The navigation bar sits on the right in landscape on phones, where it takes width, not height */
	public static boolean hasRightNavigationBar(Activity activity) {
		return getNavigationBarWidth(activity) > 0;
	}
}
