package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings in the default SharedPreferences, keyed by the string resource that holds
 * each key. Numbers are stored as strings, as the ListPreferences of pref.xml store them, so both
 * read the same value.
 */
public class EmuPreferences {

	private static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String getString(Context context, int keyId) {
		return getPref(context).getString(context.getString(keyId), null);
	}

	public static boolean getBoolean(Context context, int keyId, boolean defValue) {
		return getPref(context).getBoolean(context.getString(keyId), defValue);
	}

	public static int getInt(Context context, int keyId, int defValue) {
		try {
			return Integer.parseInt(getString(context, keyId));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static float getFloat(Context context, int keyId, float defValue) {
		try {
			return Float.parseFloat(getString(context, keyId));
		} catch (NullPointerException | NumberFormatException e) {
			return defValue;
		}
	}

	public static void setBoolean(Context context, int keyId, boolean value) {
		getPref(context).edit().putBoolean(context.getString(keyId), value).commit();
	}

	public static void setInt(Context context, int keyId, int value) {
		getPref(context).edit().putString(context.getString(keyId), String.valueOf(value)).commit();
	}

	public static void setFloat(Context context, int keyId, float value) {
		getPref(context).edit().putString(context.getString(keyId), String.valueOf(value)).commit();
	}

	private static boolean isSet(Context context, int keyId) {
		return getPref(context).contains(context.getString(keyId));
	}

	/** Writes the value only where nothing is set yet */
	public static void setDefBoolean(Context context, int keyId, boolean value) {
		if (!isSet(context, keyId))
			setBoolean(context, keyId, value);
	}

	public static void setDefInt(Context context, int keyId, int value) {
		if (!isSet(context, keyId))
			setInt(context, keyId, value);
	}

	public static void setDefFloat(Context context, int keyId, float value) {
		if (!isSet(context, keyId))
			setFloat(context, keyId, value);
	}
}
