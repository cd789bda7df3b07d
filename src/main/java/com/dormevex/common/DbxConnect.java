/*
 * Static helpers that check for a companion sync app and start its settings screen, its
 * download/upload activity or service, or send it a broadcast listing ROM paths. The
 * download/upload launches build an intent addressed by explicit class name, carrying the ROM
 * path, the save-file list from SaveFileName.createSaveFileList, the upload flag, the redirect
 * flag from SaveFileName.isRecirectDir and EMU_GBA as emulator index. When the app is not found,
 * showPreferences and showManageDropboxDialog open a view intent instead. Most launch helpers
 * catch every exception and report the outcome as a boolean.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dormevex.johngbalite.R;

import java.util.ArrayList;

/**
 * Launches screens and services of the "com.dormevex.dbxsync" package by explicit class name.
 * The extra keys below must match what that package reads.
 */
public class DbxConnect
{
	public static final String	INTENT_EMUINDEX	= "EmuIndex";
	public static final String	INTENT_ROMPATH		= "RomPath";
	public static final String	INTENT_PATHLIST	= "PathList";
	public static final String	INTENT_REDIRECTDIR	= "RedirectDir";
	public static final String	INTENT_UPLOAD		= "Upload";

	/**
	 * Passed as requestId to startActivityForResult so the caller's onActivityResult can tell
	 * which screen returned; REQ_CODE_DBXSYNC_SYNC is the one used by showManageDropboxDialog.
	 */
	public static final int REQ_CODE_DBXSYNC_PREF	= 1000;
	public static final int REQ_CODE_DBXSYNC_DL	= 1001;
	public static final int REQ_CODE_DBXSYNC_UL	= 1002;
	public static final int REQ_CODE_DBXSYNC_SYNC	= 1003;
	/**
	 * Values sent under INTENT_EMUINDEX; this class only ever sends EMU_GBA.
	 */
	public static final int	EMU_NES		= 0;
	public static final int	EMU_GBC		= 1;
	public static final int	EMU_GBA		= 2;
	public static final int	EMU_SNES		= 3;
	public static final int EMU_UNKNOWN	= -1;

	/**
	 * Used both as the name looked up in isDbxSyncInstalled and as the Uri opened by
	 * showMarketInternal.
	 */
	private static final String	DBXSYNC_PACKAGE_NAME	= "https://www.google.com/";
	/**
	 * Each suffix is appended to "com.dormevex.dbxsync" to form the class name given to
	 * setClassName.
	 */
	private static final String	DBXSYNC_PREF_ACTIVITY	= ".DbxSyncPrefActivity";
	private static final String	DBXSYNC_DLUL_ACTIVITY	= ".DbxDlUlActivity";
	private static final String	DBXSYNC_DLUL_SERVICE	= ".DbxDlUlService";
	
	/**
	 * Set as the intent action to choose the operation performed by the activity that the manage
	 * dialog starts.
	 */
	private static final String	DBXSYNC_ACTION_DELETE_DATA	= "com.dormevex.dbxsync.DbxDlUlService.DELETEDATA";
	private static final String	DBXSYNC_ACTION_UPLOAD_GAME	= "com.dormevex.dbxsync.DbxDlUlService.UPLOADGAME";
	private static final String	DBXSYNC_ACTION_SYNCRONIZE_DATA	= "com.dormevex.dbxsync.DbxDlUlService.SYNCHRONIZEDATA";

	private static final String DBXSYNC_ACTION_ROMLIST		= "com.dormevex.dbxsync.ROMLIST";
	
	/**
	 * Returns true only when getApplicationInfo returns without throwing; a missing package or any
	 * other exception gives false.
	 */
	public static boolean	isDbxSyncInstalled(Context context)
	{
		boolean	result	= false;
		try {
			context.getPackageManager().getApplicationInfo(DBXSYNC_PACKAGE_NAME, PackageManager.GET_META_DATA);
			result	= true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * True only when "com.dormevex.dbxsync" is installed with versionCode at least 2000: 2000
	 * gives true, 1999 or no package gives false.
	 */
	public static boolean	isDbxSyncV2Installed(Context context)
	{
		boolean	result	= false;
		try {
			PackageInfo pii = context.getPackageManager().getPackageInfo("com.dormevex.dbxsync", 0);
			result	= (pii.versionCode >= 2000);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * When the app is missing, a view intent is opened and false is returned.
	 */
	public static boolean	showPreferences(Activity activity, int requestId)
	{
		boolean	result	= false;
		if (isDbxSyncInstalled(activity)) {
			result	= showPreferencesInternal(activity, requestId);
		} else {
			showMarketInternal(activity);
		}
		return result;
	}

	private static boolean	showPreferencesInternal(Activity activity, int requestId)
	{
		boolean	result	= false;
		try {
			Intent intent = new Intent();
			intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync"+DBXSYNC_PREF_ACTIVITY);
			intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRecirectDir());
			activity.startActivityForResult(intent, requestId);
			result	= true;
		} catch (Exception e) {
		}
		return result;
	}
	
	private static void	showMarketInternal(Context context)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DBXSYNC_PACKAGE_NAME));
		// NEW_TASK lets this start from a Context that is not an Activity; a failed start is
		// ignored.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	public static boolean	startDlUlActivity(Activity activity, String romPath, int requestId, boolean ul)
	{
		// The public overloads pass a null action, so the intent carries no action.
		return startDlUlActivity(activity, null, romPath, requestId, ul);
	}

	public static boolean	startDlUlService(Activity activity, String romPath, boolean ul)
	{
		return startDlUlService(activity, null, romPath, ul);
	}

	private static boolean	startDlUlActivity(Activity activity, String action, String romPath, int requestId, boolean ul)
	{
		boolean	result	= false;
		if (isDbxSyncInstalled(activity)) {
			ArrayList<String> pathList = SaveFileName.createSaveFileList(romPath);
			// A null list launches nothing and returns false.
			if (pathList != null) {
				try {
					Intent intent = new Intent();
					intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync"+DBXSYNC_DLUL_ACTIVITY);
					intent.putExtra(INTENT_EMUINDEX, DbxConnect.EMU_GBA);
					intent.putExtra(INTENT_ROMPATH, romPath);
					intent.putStringArrayListExtra(INTENT_PATHLIST, pathList);
					intent.putExtra(INTENT_UPLOAD, ul);
					intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRecirectDir());
					intent.setAction(action);
					// A requestId of 0 means no result is wanted; the manage dialog passes 0 for
					// its delete and upload choices.
					if (requestId == 0) {
						activity.startActivity(intent);
					} else {
						activity.startActivityForResult(intent, requestId);
					}
					result	= true;
				} catch (Exception e) {
				}
			}
		}
		return result;
	}
	
	private static boolean	startDlUlService(Activity activity, String action, String romPath, boolean ul)
	{
		boolean	result	= false;
		if (isDbxSyncInstalled(activity)) {
			ArrayList<String> pathList = SaveFileName.createSaveFileList(romPath);
			if (pathList != null) {
				try {
					Intent intent = new Intent();
					intent.setClassName("com.dormevex.dbxsync", "com.dormevex.dbxsync"+DBXSYNC_DLUL_SERVICE);
					intent.putExtra(INTENT_EMUINDEX, DbxConnect.EMU_GBA);
					intent.putExtra(INTENT_ROMPATH, romPath);
					intent.putStringArrayListExtra(INTENT_PATHLIST, pathList);
					intent.putExtra(INTENT_UPLOAD, ul);
					intent.putExtra(INTENT_REDIRECTDIR, SaveFileName.isRecirectDir());
					intent.setAction(action);
					activity.startService(intent);
					// True means startService did not throw, not that the transfer has run.
					result	= true;
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Sends an implicit broadcast with the ROMLIST action; unlike the launch helpers, it catches
	 * no exceptions.
	 */
	public static void	sendRomListIntent(Context context)
	{
		final SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences(context);
		final ArrayList<String> pl	= RomListActivity.getRomPathList(prefs);
		Intent intent	= new Intent();
		intent.setAction(DBXSYNC_ACTION_ROMLIST);
		intent.putExtra(INTENT_EMUINDEX, DbxConnect.EMU_GBA);
		intent.putStringArrayListExtra(INTENT_PATHLIST, pl);
		context.sendBroadcast(intent);
	}

	public static void	showManageDropboxDialog(final Activity activity, final String romPath)
	{
		// This dialog needs versionCode 2000 or later, a stricter check than the
		// isDbxSyncInstalled test made again inside startDlUlActivity.
		if (! isDbxSyncV2Installed(activity)) {
			showMarketInternal(activity);
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.menu_romlistctx_manage_dropbox);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					final ListView lv = ((AlertDialog)dialog).getListView();
					final int pos = lv.getCheckedItemPosition();
					// Positions 0, 1 and 2 map to sync, delete and upload in the order of the
					// title array; any other value does nothing. Only sync asks for a result, and
					// all three pass true as the upload flag.
					switch(pos) {
					case 0:		startDlUlActivity(activity, DBXSYNC_ACTION_SYNCRONIZE_DATA, romPath, REQ_CODE_DBXSYNC_SYNC, true); break;
					case 1:		startDlUlActivity(activity, DBXSYNC_ACTION_DELETE_DATA, romPath, 0, true); break;
					case 2:		startDlUlActivity(activity, DBXSYNC_ACTION_UPLOAD_GAME, romPath, 0, true); break;
					}
				}
			});
			// Starts with no row selected (-1); choosing a row enables OK.
			builder.setSingleChoiceItems(R.array.title_array_manage_drobox, -1, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(which != -1);
				}
			});
			final AlertDialog dialog = builder.show();
			// The button exists only after show, so OK is disabled here, keeping it unpressable
			// until a row is chosen.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}
}
