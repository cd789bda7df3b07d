package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Where the files of a ROM live: its save RAM, RTC, cheats, state slots 0-9 with their thumbnails,
 * the auto save and the previous auto save, beside the ROM or, when it is chosen, in the app's own
 * redirect folder. Undo files live in the app's private folder.
 */
public class SaveFileName {

	public static final String PREF_REDIRECT_DIR = "RedirectDir";

	private static final int STATE_SLOT_NUM = 10;

	private static final String EXT_SAVE = ".sav";
	private static final String EXT_RTC = ".rtc";
	private static final String EXT_CHEAT = ".cht";
	private static final String EXT_STATE = ".st";
	private static final String EXT_AUTO_STATE = ".sta";
	private static final String EXT_PREV_AUTO_STATE = ".stp";
	private static final String EXT_UNDO_STATE = ".stu";
	private static final String EXT_BITMAP = ".png";

	private static boolean sRedirect = false;
	private static String sRedirectDir = null;

	/** Reads the chosen place; before any choice, the app's folder from KitKat on */
	public static void init(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		sRedirect = pref.getBoolean(PREF_REDIRECT_DIR, EmuEnvironment.isKitkatOrLater());
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		sRedirectDir = dir.getPath();
	}

	public static boolean isRecirectDir() {
		return sRedirect;
	}

	/** Chooses and remembers the place */
	public static void setRedirectDir(Context context, boolean redirect) {
		sRedirect = redirect;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(PREF_REDIRECT_DIR, redirect).commit();
	}

	/** Remembers the place only where none is remembered yet */
	public static void setDefRedirectDir(Context context, boolean redirect) {
		if (!PreferenceManager.getDefaultSharedPreferences(context).contains(PREF_REDIRECT_DIR))
			setRedirectDir(context, redirect);
	}

	/** The app's folder when it is chosen, else null (the files are beside the ROM) */
	public static String getCurrentSaveDir() {
		return sRedirect ? sRedirectDir : null;
	}

	/** The ROM's path without its extension */
	private static String getBasePath(String romPath) {
		String name = new File(romPath).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? romPath.substring(0, romPath.length() - name.length() + dot) : romPath;
	}

	/** The ROM's base path in the chosen place */
	private static String getSaveBasePath(String romPath) {
		String base = getBasePath(romPath);
		return sRedirect ? sRedirectDir + File.separator + new File(base).getName() : base;
	}

	public static String getSaveFilePath(String romPath) {
		return getSaveBasePath(romPath) + EXT_SAVE;
	}

	public static String getRtcFilePath(String romPath) {
		return getSaveBasePath(romPath) + EXT_RTC;
	}

	public static String getCheatFilePath(String romPath) {
		return getSaveBasePath(romPath) + EXT_CHEAT;
	}

	public static String getSaveStatePath(String romPath, int slot) {
		return getSaveBasePath(romPath) + EXT_STATE + slot;
	}

	public static String getSaveStateBitmapPath(String romPath, int slot) {
		return getSaveStatePath(romPath, slot) + EXT_BITMAP;
	}

	public static String getAutoSaveStatePath(String romPath) {
		return getSaveBasePath(romPath) + EXT_AUTO_STATE;
	}

	public static String getAutoSaveBitmapPath(String romPath) {
		return getAutoSaveStatePath(romPath) + EXT_BITMAP;
	}

	public static String getPrevAutoSaveStatePath(String romPath) {
		return getSaveBasePath(romPath) + EXT_PREV_AUTO_STATE;
	}

	public static String getPrevAutoSaveBitmapPath(String romPath) {
		return getPrevAutoSaveStatePath(romPath) + EXT_BITMAP;
	}

	public static String getUndoSaveStatePath(Context context, String romPath) {
		return context.getFilesDir().getPath() + File.separator
				+ new File(getBasePath(romPath)).getName() + EXT_UNDO_STATE;
	}

	public static String getUndoSaveStateBitmapPath(Context context, String romPath) {
		return getUndoSaveStatePath(context, romPath) + EXT_BITMAP;
	}

	/** The auto save and its picture; entry i pairs with entry i of getPrevAutoSaveStateFileList */
	public static ArrayList<String> getAutoSaveStateFileList(String romPath) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(getAutoSaveStatePath(romPath));
		list.add(getAutoSaveBitmapPath(romPath));
		return list;
	}

	/** The previous auto save and its picture */
	public static ArrayList<String> getPrevAutoSaveStateFileList(String romPath) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(getPrevAutoSaveStatePath(romPath));
		list.add(getPrevAutoSaveBitmapPath(romPath));
		return list;
	}

	/**
	 * The ROM's files in one fixed order: save RAM, RTC, cheats, auto save and its picture, previous
	 * auto save and its picture, then each slot and its picture.
	 */
	public static ArrayList<String> createSaveFileList(String romPath) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(getSaveFilePath(romPath));
		list.add(getRtcFilePath(romPath));
		list.add(getCheatFilePath(romPath));
		list.addAll(getAutoSaveStateFileList(romPath));
		list.addAll(getPrevAutoSaveStateFileList(romPath));
		for (int i = 0; i < STATE_SLOT_NUM; i++) {
			list.add(getSaveStatePath(romPath, i));
			list.add(getSaveStateBitmapPath(romPath, i));
		}
		return list;
	}

	/**
	 * With the app's folder chosen, copies the files that lie beside the ROM and are missing there
	 * into it, so the game finds its saves.
	 */
	public static void importSaveFile(String romPath) {
		if (!sRedirect)
			return;
		ArrayList<String> dstList = createSaveFileList(romPath);
		ArrayList<String> srcList = createSaveFileList(romPath, false);
		new File(sRedirectDir).mkdirs();
		for (int i = 0; i < srcList.size(); i++) {
			File src = new File(srcList.get(i));
			File dst = new File(dstList.get(i));
			if (src.exists() && !dst.exists()) {
				try {
					DataImporter.copyFile(src, dst);
				} catch (IOException e) {
				}
			}
		}
	}

	/** The ROM's files as createSaveFileList lists them, beside the ROM (false) or in the app's folder (true) */
	public static ArrayList<String> createSaveFileList(String romPath, boolean redirect) {
		boolean chosen = sRedirect;
		sRedirect = redirect;
		ArrayList<String> list = createSaveFileList(romPath);
		sRedirect = chosen;
		return list;
	}
}
