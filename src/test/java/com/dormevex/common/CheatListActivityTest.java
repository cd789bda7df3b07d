/*
 * Exercises CheatListActivity on a ROM written to a temporary folder, checking three things
 * together: the list view, its checkmarks and the EmuCheat model held in mCheat. setUp sets
 * SaveFileName's redirect flag to false and initialises it before any test opens the activity, so
 * seeded cheat files and the activity use the same paths. seed writes a cheat file directly, and
 * fillDialog types into the latest add or edit dialog and presses OK. The last test checks
 * EmuCheat's parsing rules directly. In the accepted cases each code is pairs of lines, an 8-digit
 * hex line followed by a 4- or 8-digit hex line.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CheatListActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String romPath;

	@Before
	public void setUp() throws Exception {
		SaveFileName.setRedirectDir(RuntimeEnvironment.getApplication(), false);
		SaveFileName.init(RuntimeEnvironment.getApplication());
		romPath = TestRoms.writeGba(tmp.getRoot(), "game.gba").getPath();
	}

	/**
	 * Each call builds a fresh activity for the same ROM, so two calls in one test stand for
	 * leaving the screen and returning.
	 */
	private ActivityController<CheatListActivity> controller() {
		Intent intent = new Intent().putExtra("path", romPath);
		return Robolectric.buildActivity(CheatListActivity.class, intent).setup();
	}

	/** Writes cheats to the ROM's cheat file, as an earlier visit would have. */
	private void seed(boolean enabled, String... nameCode) {
		EmuCheat cheat = new EmuCheat();
		cheat.init(romPath, false);
		// nameCode holds names and codes in turn and must have an even length.
		for (int i = 0; i < nameCode.length; i += 2)
			cheat.add(nameCode[i], nameCode[i + 1], enabled);
		cheat.saveFile();
	}

	private static AlertDialog fillDialog(String name, String code) {
		// Acts on the most recently shown dialog, so it must follow the click that opened that
		// dialog.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.editTextCheatName)).setText(name);
		((EditText) dlg.findViewById(R.id.editTextCheatCode)).setText(code);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dlg;
	}

	@Test
	public void addListsAndChecksTheCheatAndSavesIt() {
		ActivityController<CheatListActivity> controller = controller();
		CheatListActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.menu_cheatlist_add);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.title_new_cheat_code),
				((EditText) dlg.findViewById(R.id.editTextCheatName)).getText().toString());
		// Outer spaces and the newline are dropped, the gap becomes one line break and the hex is
		// upper-cased, which gives 02000000\n000003E7.
		fillDialog("Money", " 02000000  000003e7\n");
		// A valid code closes the dialog and adds the cheat already checked.
		assertFalse(dlg.isShowing());

		ListView list = activity.findViewById(R.id.listView_cheat);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Money", list.getAdapter().getItem(0).toString());
		assertTrue(list.isItemChecked(0));
		assertEquals("02000000\n000003E7", activity.mCheat.getCheatCode(0).code);
		// The cheat file is looked for only after the activity has been paused.
		controller.pause();
		assertTrue(new File(SaveFileName.getCheatFilePath(romPath)).exists());
	}

	@Test
	public void invalidCodeKeepsTheDialogOpenWithAToast() {
		CheatListActivity activity = controller().get();
		shadowOf(activity).clickMenuItem(R.id.menu_cheatlist_add);
		// The address line has only seven digits, so the code is refused.
		AlertDialog dlg = fillDialog("Money", "0200000 000003E7");
		// The dialog stays open so the code can be corrected, and no cheat is added.
		assertTrue(dlg.isShowing());
		assertEquals(activity.getString(R.string.msg_error_invalid_cheat_code), ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.mCheat.getCount());
	}

	@Test
	public void editChangesNameAndCode() {
		seed(true, "Money", "02000000\n000003E7");
		CheatListActivity activity = controller().get();
		TestRoms.contextItem(activity, R.id.menu_cheatlist_edit, 0);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Money", ((EditText) dlg.findViewById(R.id.editTextCheatName)).getText().toString());
		assertEquals("02000000\n000003E7", ((EditText) dlg.findViewById(R.id.editTextCheatCode)).getText().toString());
		// Editing applies the same normalising as adding, so the space becomes a line break.
		fillDialog("Lives", "03000000 0063");

		ListView list = activity.findViewById(R.id.listView_cheat);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Lives", list.getAdapter().getItem(0).toString());
		assertEquals("03000000\n0063", activity.mCheat.getCheatCode(0).code);
	}

	@Test
	public void deleteFromTheContextMenuKeepsTheOthersChecks() {
		seed(true, "Money", "02000000\n000003E7", "Lives", "03000000\n0063");
		CheatListActivity activity = controller().get();
		ListView list = activity.findViewById(R.id.listView_cheat);
		// Unchecking row 1 before deleting row 0 shows that the remaining cheat keeps its own
		// unchecked state, not the checked state of the row it moves into.
		shadowOf(list).performItemClick(1);
		TestRoms.contextItem(activity, R.id.menu_cheatlist_delete, 0);

		assertFalse(list.isItemChecked(0));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Lives", list.getAdapter().getItem(0).toString());
		assertEquals(1, activity.mCheat.getCount());
		assertEquals("Lives", activity.mCheat.getCheatCode(0).name);
	}

	@Test
	public void tappingARowTogglesIt() {
		seed(true, "Money", "02000000\n000003E7");
		CheatListActivity activity = controller().get();
		ListView list = activity.findViewById(R.id.listView_cheat);
		shadowOf(list).performItemClick(0);
		assertFalse(list.isItemChecked(0));
		assertFalse(activity.mCheat.getCheatCode(0).enabled);
		shadowOf(list).performItemClick(0);
		assertTrue(activity.mCheat.getCheatCode(0).enabled);
	}

	@Test
	public void reopeningShowsTheSameCheatsAndChecks() {
		ActivityController<CheatListActivity> controller = controller();
		CheatListActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.menu_cheatlist_add);
		fillDialog("Money", "02000000 000003E7");
		shadowOf(activity).clickMenuItem(R.id.menu_cheatlist_add);
		fillDialog("Lives", "03000000 0063");
		// Unchecks only Money. After destroy and a rebuild, both names and Money's unchecked state
		// must come back from storage.
		shadowOf((ListView) activity.findViewById(R.id.listView_cheat)).performItemClick(0);
		controller.pause().stop().destroy();

		activity = controller().get();
		ListView list = activity.findViewById(R.id.listView_cheat);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Money", list.getAdapter().getItem(0).toString());
		assertEquals("Lives", list.getAdapter().getItem(1).toString());
		assertFalse(list.isItemChecked(0));
		assertTrue(list.isItemChecked(1));
	}

	@Test
	public void backAsksToConfirmOnlyWithACheatEnabled() {
		seed(true, "Money", "02000000\n000003E7");
		CheatListActivity activity = controller().get();
		shadowOf((ListView) activity.findViewById(R.id.listView_cheat)).performItemClick(0);
		// With its only cheat unchecked, back finishes at once and shows no dialog.
		activity.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.isFinishing());

		// This activity shows the seeded cheat checked, so back asks first and finishes only after
		// OK.
		activity = controller().get();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.msg_cheat_confirm), shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before checking that the activity finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void codeRules() {
		// Lines are split on \n and empty lines count as "". The trailing newline adds no fourth
		// line, so index 3 and any index of an empty text give null.
		assertEquals("A", EmuCheat.getStringLine("A\n\nB\n", 0));
		assertEquals("", EmuCheat.getStringLine("A\n\nB\n", 1));
		assertEquals("B", EmuCheat.getStringLine("A\n\nB\n", 2));
		assertNull(EmuCheat.getStringLine("A\n\nB\n", 3));
		assertNull(EmuCheat.getStringLine("", 0));

		assertTrue(EmuCheat.isValidCheatCode("02000000\n000003E7"));
		assertTrue(EmuCheat.isValidCheatCode("02000000\n0063\n03000000\n000003E7"));
		// The rejected cases are empty text, a lone address, an odd line count, a 3-digit value, a
		// non-hex digit, a missing line break and an empty line between the two lines.
		String[] invalid = { "", "02000000", "02000000\n000003E7\n03000000", "02000000\n063",
				"0200000G\n0063", "02000000000003E7", "02000000\n\n0063" };
		for (String code : invalid)
			assertFalse(code, EmuCheat.isValidCheatCode(code));
		EmuCheat cheat = new EmuCheat();
		// add refuses an invalid code by returning false and leaves the count at 0.
		assertFalse(cheat.add("Bad", "02000000", true));
		assertEquals(0, cheat.getCount());
	}
}
