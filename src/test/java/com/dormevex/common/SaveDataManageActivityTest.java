/*
 * Runs SaveDataManageActivity against one ROM and checks both choices of save folder. Each choice
 * comes from clicking the first row of the save-data list and then an item of the dialog it opens.
 * The choice is read back through SaveFileName and the stored preference. Choosing the app's
 * folder leads to a copy dialog whose two boxes set overwrite and delete-source. copy confirms it
 * and polls the main looper until the progress dialog closes.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dormevex.johngbalite.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveDataManageActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File rom;

	@Before
	public void setUp() throws IOException {
		rom = TestRoms.writeGba(tmp.newFolder("roms"), "Alpha.gba");
		// commit, not apply, writes these values before SaveFileName.init is called. Saves start
		// beside the ROM, the first path key is PATH_EMPTY, and the second path key holds the ROM.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SaveFileName.PREF_REDIRECT_DIR, false)
				.putString(RomListActivity.PREF_PATH + 0, RomListActivity.PATH_EMPTY)
				.putString(RomListActivity.PREF_PATH + 1, rom.getPath()).commit();
		SaveFileName.init(RuntimeEnvironment.getApplication());
	}

	private static void write(String path, String text) throws IOException {
		new File(path).getParentFile().mkdirs();
		Files.writeString(new File(path).toPath(), text);
	}

	private static String read(String path) throws IOException {
		return Files.readString(new File(path).toPath());
	}

	/**
	 * Runs the tasks already posted to the main looper, which include dialog clicks and results
	 * posted back by the activity.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the boxes of the copy dialog, confirms and waits for the copy */
	private static void copy(boolean overwrite, boolean deleteSrc) throws InterruptedException {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.checkBox_overwrite_dst)).setChecked(overwrite);
		((CheckBox) dialog.findViewById(R.id.checkBox_delete_src)).setChecked(deleteSrc);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The loop polls up to 2000 times, 5 ms apart (about 10 s), and idles each time so that
		// work posted back when copying ends gets handled. If the progress dialog is still showing
		// afterwards, the assertion fails.
		Dialog progress = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 2000 && progress.isShowing(); i++) {
			Thread.sleep(5);
			idle();
		}
		assertFalse(progress.isShowing());
	}

	private static void chooseSaveDir(Activity activity, int choice) {
		shadowOf((ListView) activity.findViewById(R.id.listView_save_data)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idle();
	}

	@Test
	public void choosingTheAppsFolderRemembersItAndItsCopyMovesTheSaveFilesAsChecked() throws Exception {
		List<String> beside = SaveFileName.createSaveFileList(rom.getPath(), false);
		List<String> app = SaveFileName.createSaveFileList(rom.getPath(), true);
		// The beside list and the app list hold the same kinds of file at the same index. Slot 0
		// exists only beside the ROM, while slot 3 exists in both places with different text.
		write(beside.get(0), "save");
		write(beside.get(3), "auto");
		write(app.get(3), "kept");
		// A source that cannot be read: reported, and not deleted
		new File(beside.get(1)).mkdirs();
		SaveDataManageActivity activity = Robolectric.buildActivity(SaveDataManageActivity.class).setup().get();
		chooseSaveDir(activity, 0);
		assertTrue(SaveFileName.isRecirectDir());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SaveFileName.PREF_REDIRECT_DIR, false));

		// Overwrite off and delete on: save 0 is copied and its source removed. App file 3 keeps
		// kept because it is not overwritten, and the skipped source stays. The directory brings
		// the error toast and is left in place.
		copy(false, true);
		assertEquals("save", read(app.get(0)));
		assertFalse(new File(beside.get(0)).exists());
		assertEquals("kept", read(app.get(3)));
		assertEquals("auto", read(beside.get(3)));
		assertEquals(activity.getString(R.string.msg_error_copyfile), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(beside.get(1)).isDirectory());
	}

	@Test
	public void choosingTheRomFolderShowsTheKitkatNotice() {
		// Redirect is switched on first, so choosing item 1 visibly turns it off.
		SaveFileName.setRedirectDir(RuntimeEnvironment.getApplication(), true);
		SaveDataManageActivity activity = Robolectric.buildActivity(SaveDataManageActivity.class).setup().get();
		chooseSaveDir(activity, 1);
		assertFalse(SaveFileName.isRecirectDir());
		assertEquals(activity.getString(R.string.msg_kitkat_notice),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
