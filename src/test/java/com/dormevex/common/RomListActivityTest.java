/*
 * Exercises the ROM list screen against ROM files in a temporary folder: the first scan, a saved
 * list that skips scanning, view type, sort and duplicate options, context menu actions on a ROM
 * and the files beside it, the warning for an unwritable save folder, the ROM folder picker and
 * the menu links. setUp grants storage permission and stores the temporary folder as the ROM root
 * in default shared preferences, which the activity reads and writes. saveList writes a finished
 * list into those preferences so start opens without a search, while waitSearch waits out searches
 * that do run. Files beside a ROM share its base name and are made and checked through file and
 * touch.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngbalite.MainActivity;
import com.dormevex.johngbalite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File roms;

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Before
	public void setUp() throws IOException {
		// Grants the storage permission before any activity starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		roms = tmp.newFolder("roms");
		// commit writes synchronously, so the activity sees the root and RedirectDir off; one test
		// turns RedirectDir on.
		prefs().edit().putString("RomList_RomRootDir", roms.getPath()).putBoolean("RedirectDir", false).commit();
	}

	/** A saved list of these ROMs, so the list opens without a search */
	private static void saveList(File... files) {
		// Both search flags plus RomList_Path0, RomList_Path1 and so on, one key per file in the
		// given order.
		SharedPreferences.Editor editor = prefs().edit().putBoolean("RomList_Search", true)
				.putBoolean("RomList_Search6", true);
		for (int i = 0; i < files.length; i++)
			editor.putString("RomList_Path" + i, files[i].getPath());
		editor.commit();
	}

	private static RomListActivity start() {
		return Robolectric.buildActivity(RomListActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits while a search keeps the screen on */
	private static void waitSearch(RomListActivity activity) throws InterruptedException {
		// The keep-screen-on flag marks a running search; this polls up to 2000 times at 5 ms,
		// about ten seconds, running the main looper each round so results the search posts get
		// delivered.
		for (int i = 0; i < 2000 && (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0; i++) {
			Thread.sleep(5);
			idle();
		}
	}

	private static ListAdapter adapter(RomListActivity activity) {
		ListAdapter list = ((ListView) activity.findViewById(R.id.listView_rom)).getAdapter();
		// Only the view chosen by the view type has an adapter, so this falls back to the grid.
		return list != null ? list : ((GridView) activity.findViewById(R.id.gridView_rom)).getAdapter();
	}

	private static String name(RomListActivity activity, int position) {
		// Items are RomInfo.Item whose name has no extension, as in Alpha for Alpha.gba.
		return ((RomInfo.Item) adapter(activity).getItem(position)).name;
	}

	private static AlertDialog chooseAndOk(int choice) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Picks a choice in the latest list dialog, confirms with OK and runs the main looper so
		// posted work finishes.
		shadowOf(dialog).clickOnItem(choice);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	private File file(File rom, String ext) {
		String path = rom.getPath();
		// Swaps the extension after the last dot: roms/Alpha.gba with .sav gives roms/Alpha.sav,
		// with .sta.png gives roms/Alpha.sta.png; a path with no dot makes substring throw.
		return new File(path.substring(0, path.lastIndexOf('.')) + ext);
	}

	private void touch(File rom, String... exts) throws IOException {
		for (String ext : exts)
			file(rom, ext).createNewFile();
	}

	@Test
	public void firstResumeScansListsRomsAndCancelKeepsTheList() throws Exception {
		// The ROM sits in a subfolder, so the scan has to look below the root.
		File rom = TestRoms.writeGba(new File(roms, "sub"), "Alpha.gba");
		touch(rom, ".sta");
		RomListActivity activity = start();
		// With no saved list the first resume starts a search behind a progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitSearch(activity);
		assertEquals(1, adapter(activity).getCount());
		View row = adapter(activity).getView(0, null, null);
		assertEquals("Alpha", ((TextView) row.findViewById(R.id.textView_romitem_name)).getText().toString());
		String sub = ((TextView) row.findViewById(R.id.textView_romitem_subinfo)).getText().toString();
		// The sub-info line carries a today marker and ends with the size.
		assertTrue(sub, sub.contains("(today)") && sub.endsWith("1.0 KB"));

		TestRoms.writeGba(roms, "Beta.gba");
		activity.findViewById(R.id.buttonSearch).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Calling the cancel listener directly stands in for the user cancelling, and the list
		// keeps its one ROM although Beta now exists.
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		waitSearch(activity);
		assertEquals(1, adapter(activity).getCount());
	}

	@Test
	public void noRomShowsTheNotFoundDialogWhoseHelpButtonShowsTheHelp() throws Exception {
		RomListActivity activity = start();
		waitSearch(activity);
		AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_rom_not_found), shadowOf(notFound).getMessage().toString());
		// The negative button of the not-found dialog opens the help dialog.
		notFound.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		View help = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(activity.getString(R.string.msg_rom_help),
				((TextView) help.findViewById(R.id.textView_help)).getText().toString());
	}

	@Test
	public void viewTypeSortTypeAndDuplicatesAreAppliedAndRemembered() throws Exception {
		File alpha = TestRoms.writeGba(roms, "Alpha.gba");
		File beta = TestRoms.writeGba(roms, "Beta.gba");
		// Beta.zip has the same name as Beta.gba, which the duplicate option acts on.
		saveList(alpha, beta, TestRoms.writeGba(roms, "Beta.zip"));
		RomListActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.menu_romlist_view_type);
		// Item 2 of the view type dialog switches to the grid and hides the list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gridView_rom).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.listView_rom).getVisibility());
		// A grid narrower than a column, as in split screen, gets one column
		GridView grid = activity.findViewById(R.id.gridView_rom);
		// The grid is laid out 50 pixels wide and measured so it works out its column count for
		// that width.
		grid.layout(0, 0, 50, 400);
		grid.getViewTreeObserver().dispatchOnGlobalLayout();
		grid.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		assertEquals(1, grid.getNumColumns());

		// The sort already chosen, picked again, reverses it
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_sort_type);
		// Item 0 is the sort already in effect, so picking it again puts Beta first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("Beta", name(activity, 0));

		shadowOf(activity).clickMenuItem(R.id.menu_romlist_hide_duplicate_files);
		// After the toggle all three entries, both Beta ones included, are listed.
		assertEquals(3, adapter(activity).getCount());

		// A new activity reads the same preferences, so grid view, reversed sort and duplicate
		// setting all carry over.
		activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gridView_rom).getVisibility());
		assertEquals(3, adapter(activity).getCount());
		assertEquals("Beta", name(activity, 0));
	}

	@Test
	public void contextStartNewInformationAndManageDropbox() throws Exception {
		File alpha = TestRoms.writeGba(roms, "Alpha.gba");
		saveList(alpha);
		RomListActivity activity = start();
		ShadowActivity shadow = shadowOf(activity);

		// Start new launches MainActivity for a result with the ROM path and AutoLoad false; a
		// plain row click sets AutoLoad true.
		TestRoms.contextItem(activity, R.id.menu_romlistctx_start_new, 0);
		Intent game = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(alpha.getPath(), game.getStringExtra("Path"));
		assertFalse(game.getBooleanExtra("AutoLoad", true));

		TestRoms.contextItem(activity, R.id.menu_romlistctx_show_info, 0);
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The info dialog names the file, gives its size and reports it as not played.
		assertTrue(info, info.contains("Alpha.gba") && info.contains("1.0 KB") && info.contains("Not played"));

		TestRoms.contextItem(activity, R.id.menu_romlistctx_manage_dropbox, 0);
		assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
	}

	@Test
	public void contextRenameRefusesBadNamesAndRenamesTheSaveFiles() throws Exception {
		File alpha = TestRoms.writeGba(roms, "Alpha.gba");
		File beta = TestRoms.writeGba(roms, "Beta.gba");
		touch(alpha, ".sav");
		saveList(alpha, beta);
		RomListActivity activity = start();

		TestRoms.contextItem(activity, R.id.menu_romlistctx_rename, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		// A colon is refused with the invalid character toast.
		edit.setText("Al:pha");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.msg_romlist_error_invalidchar), ShadowToast.getTextOfLatestToast());
		// Renaming onto an existing ROM's name fails with the rename error, and the dialog stays
		// with Alpha untouched.
		edit.setText("Beta");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.msg_romlist_error_rename), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing() && alpha.exists());
		// A good name renames the ROM and its .sav, and the entry, now sorted after Beta, sits at
		// position 1.
		edit.setText("Gamma");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(alpha.exists() || file(alpha, ".sav").exists());
		assertTrue(new File(roms, "Gamma.gba").exists() && new File(roms, "Gamma.sav").exists());
		assertEquals("Gamma", name(activity, 1));
	}

	@Test
	public void contextDeleteDataRemovesJustTheChosenFiles() throws Exception {
		File alpha = TestRoms.writeGba(roms, "Alpha.gba");
		saveList(alpha);
		RomListActivity activity = start();
		// Choices 0 to 3 each delete only their own group and choice 4 deletes all four; for
		// choice 2 only .sav and .rtc go. Every group is made again each round, and the ROM itself
		// always stays.
		String[][] groups = { { ".sta", ".sta.png" }, { ".st0", ".st0.png" }, { ".sav", ".rtc" }, { ".cht" } };
		for (int choice = 0; choice < 5; choice++) {
			for (String[] group : groups)
				touch(alpha, group);
			TestRoms.contextItem(activity, R.id.menu_romlistctx_del_data, 0);
			chooseAndOk(choice);
			for (int g = 0; g < groups.length; g++)
				for (String ext : groups[g])
					assertEquals(choice + ext, choice != 4 && choice != g, file(alpha, ext).exists());
		}
		assertTrue(alpha.exists());
	}

	@Test
	public void contextDeleteRomHidesDeletesOrDeletesWithData() throws Exception {
		File alpha = TestRoms.writeGba(roms, "Alpha.gba");
		File beta = TestRoms.writeGba(roms, "Beta.gba");
		File gamma = TestRoms.writeGba(roms, "Gamma.gba");
		touch(beta, ".sav");
		touch(gamma, ".sav");
		saveList(alpha, beta, gamma);
		RomListActivity activity = start();
		for (int choice = 0; choice < 3; choice++) {
			// Each round acts on row 0: choice 0 hides Alpha and keeps its file, 1 deletes Beta
			// but keeps its .sav, and 2 deletes Gamma with its .sav.
			TestRoms.contextItem(activity, R.id.menu_romlistctx_del_rom, 0);
			chooseAndOk(choice);
		}
		assertEquals(0, adapter(activity).getCount());
		// With every entry gone, the first saved slot holds PATH_EMPTY instead of a path.
		assertEquals(RomListActivity.PATH_EMPTY, prefs().getString("RomList_Path0", ""));
		assertTrue(alpha.exists() && file(beta, ".sav").exists());
		assertFalse(beta.exists() || gamma.exists() || file(gamma, ".sav").exists());
	}

	@Test
	public void anUnwritableSaveFolderWarnsAndOkStartsTheGameOnce() throws Exception {
		saveList(TestRoms.writeGba(roms, "Alpha.gba"));
		prefs().edit().putBoolean("RedirectDir", true).commit();
		RomListActivity activity = start();
		File saveDir = activity.getExternalFilesDir(null);
		// Replacing the external files folder with a plain file leaves nowhere to write saves.
		assertTrue(saveDir.delete() && saveDir.createNewFile());
		ListView rows = activity.findViewById(R.id.listView_rom);
		shadowOf(rows).performItemClick(0);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_error_savedir), shadowOf(warning).getMessage().toString());
		// OK on the warning still starts the game, with AutoLoad true.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("AutoLoad", false));
		// A second click shows no new warning; the latest dialog is still the first one.
		shadowOf(rows).performItemClick(0);
		assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void romFolderButtonOpensTheFolderScreenAndTheChoiceIsRememberedAndScanned() throws Exception {
		saveList(TestRoms.writeGba(roms, "Alpha.gba"));
		File other = tmp.newFolder("other");
		TestRoms.writeGba(other, "Delta.gba");
		RomListActivity activity = start();
		// The ROM folder button opens the folder picker at the current root through StartPath.
		activity.findViewById(R.id.buttonRomDir).performClick();
		ShadowActivity.IntentForResult dir = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RomDirActivity.class.getName(), dir.intent.getComponent().getClassName());
		assertEquals(roms.getPath(), dir.intent.getStringExtra("StartPath"));

		// Returning a ResultPath stores it as the new root and scans it, finding only Delta.
		shadowOf(activity).receiveResult(dir.intent, RomDirActivity.RESULT_OK,
				new Intent().putExtra("ResultPath", other.getPath()));
		waitSearch(activity);
		assertEquals(other.getPath(), prefs().getString("RomList_RomRootDir", null));
		assertEquals(1, adapter(activity).getCount());
		assertEquals("Delta", name(activity, 0));
	}

	@Test
	public void purchaseAndDropboxSyncMenuItemsOpenTheirPages() throws Exception {
		saveList(TestRoms.writeGba(roms, "Alpha.gba"));
		RomListActivity activity = start();
		// The purchase and Dropbox sync items each start an ACTION_VIEW intent.
		shadowOf(activity).clickMenuItem(R.string.menu_purchase);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(activity).clickMenuItem(R.id.menu_romlist_dbxsync);
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
