/*
 * Runs StateListActivity in load and save mode for a ROM opened in EmuEngine, with an empty state
 * file written for slot 2. The list's rows are rendered through the adapter, and rows are picked
 * by item click or by a context menu item. In load mode, two rows (startup and undo) come before
 * the ten slots, so slot n is at position n + 2. In save mode, position and slot are the same. A
 * pick returns the slot id and row name in the result intent and finishes the activity.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StateListActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String romPath;

	@Before
	public void setUp() throws Exception {
		SaveFileName.setRedirectDir(RuntimeEnvironment.getApplication(), false);
		SaveFileName.init(RuntimeEnvironment.getApplication());
		romPath = TestRoms.writeGba(tmp.getRoot(), "game.gba").getPath();
		// The ROM must open, or setUp fails before any activity starts. tearDown closes it again.
		assertTrue(EmuEngine.openROM(romPath, null));
		// Only the state file's existence is needed: the empty file makes slot 2 count as saved.
		new File(SaveFileName.getSaveStatePath(romPath, 2)).createNewFile();
	}

	@After
	public void tearDown() {
		EmuEngine.closeROM();
	}

	private StateListActivity start(boolean save) {
		Intent intent = new Intent().putExtra(StateListActivity.INTENT_SAVE, save)
				.putExtra(StateListActivity.INTENT_SAVEPATH, romPath);
		return Robolectric.buildActivity(StateListActivity.class, intent).setup().get();
	}

	/**
	 * Builds the row view at position fresh from the adapter and reads its name text, so the check
	 * does not depend on the ListView having laid out any rows.
	 */
	private static String nameAt(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.textView_state_name)).getText().toString();
	}

	@Test
	public void loadModeListsPrevUndoAndSlotsAndRefusesEmptySlots() {
		StateListActivity activity = start(false);
		ListView list = activity.findViewById(R.id.listView_state);
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.title_state_startup), nameAt(list, 0));
		assertEquals(activity.getString(R.string.title_state_undo), nameAt(list, 1));

		// Position 2 is slot 0, which has no file, so the click is ignored and the activity keeps
		// running.
		shadowOf(list).performItemClick(2);
		assertFalse(activity.isFinishing());

		shadowOf(list).performItemClick(4);
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// -100 is only a default that no slot uses, so a missing extra fails the check.
		assertEquals(2, result.getIntExtra(StateListActivity.INTENT_STATEID, -100));
		assertEquals(nameAt(list, 4), result.getStringExtra(StateListActivity.INTENT_STATENAME));
	}

	@Test
	public void saveModeListsTheSlotsAndTakesAnEmptyOne() {
		StateListActivity activity = start(true);
		ListView list = activity.findViewById(R.id.listView_state);
		assertEquals(10, list.getAdapter().getCount());
		// Save mode accepts an empty slot: position 0 returns slot id 0.
		shadowOf(list).performItemClick(0);
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(StateListActivity.INTENT_STATEID, -100));
	}

	@Test
	public void deleteRemovesTheStateFilesAndShowsItEmpty() throws Exception {
		File bitmap = new File(SaveFileName.getSaveStateBitmapPath(romPath, 2));
		bitmap.createNewFile();
		StateListActivity activity = start(true);
		ListView list = activity.findViewById(R.id.listView_state);
		// In save mode, position 2 is slot 2, and deleting it must remove both the state and its
		// picture.
		TestRoms.contextItem(activity, R.id.menu_statelist_delete, 2);
		assertFalse(new File(SaveFileName.getSaveStatePath(romPath, 2)).exists());
		assertFalse(bitmap.exists());
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(activity.getString(R.string.title_state_empty),
				((TextView) row.findViewById(R.id.textView_state_time)).getText().toString());
	}
}
