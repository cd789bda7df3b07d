/*
 * Tests the folder picker: it lists only the subfolders of the current folder, enters a folder on
 * a click, goes up with the back button, and finishes with a chosen path. start opens it at a
 * folder through INTENT_START_PATH; the result comes back in the INTENT_RESULT_PATH extra.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RomDirActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RomDirActivity start(File dir) {
		Intent intent = new Intent().putExtra(RomDirActivity.INTENT_START_PATH, dir.getPath());
		return Robolectric.buildActivity(RomDirActivity.class, intent).setup().get();
	}

	/**
	 * Items compare equal to plain name strings in the asserts, so the adapter holds folder names
	 * as Strings.
	 */
	private static List<Object> listed(Activity activity) {
		ListView list = activity.findViewById(R.id.listView_dir);
		List<Object> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(list.getAdapter().getItem(i));
		return names;
	}

	@Test
	public void listsOnlyFoldersSortedIgnoringCaseAndWalksTheTree() throws Exception {
		File root = tmp.newFolder("roms");
		new File(root, "beta").mkdir();
		new File(root, "Alpha/inner").mkdirs();
		// The file game.gba must not show up; Alpha's own subfolder only appears after entering
		// Alpha.
		new File(root, "game.gba").createNewFile();
		RomDirActivity activity = start(root);
		assertEquals(List.of("Alpha", "beta"), listed(activity));

		ListView list = activity.findViewById(R.id.listView_dir);
		// Clicking a row enters that folder, lists its subfolders and updates the path label.
		shadowOf(list).performItemClick(0);
		assertEquals(List.of("inner"), listed(activity));
		assertEquals(new File(root, "Alpha").getPath(), ((TextView) activity.findViewById(R.id.textView_path)).getText().toString());

		// Back returns to the parent folder.
		activity.findViewById(R.id.buttonBack).performClick();
		assertEquals(root.getPath(), ((TextView) activity.findViewById(R.id.textView_path)).getText().toString());
	}

	@Test
	public void upIsDisabledAtTheRoot() {
		// The file system root has no parent, so back is disabled there.
		RomDirActivity activity = start(new File("/"));
		assertFalse(activity.findViewById(R.id.buttonBack).isEnabled());
	}

	@Test
	public void selectHereAndDefaultFinishWithThePath() throws Exception {
		File root = tmp.newFolder("roms");
		RomDirActivity activity = start(root);
		// Select here finishes with RESULT_OK and the current folder as the result path.
		activity.findViewById(R.id.buttonSelectHere).performClick();
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(root.getPath(), shadow.getResultIntent().getStringExtra(RomDirActivity.INTENT_RESULT_PATH));

		activity = start(root);
		// Default returns EmuEnvironment's default ROM folder instead of the folder being shown.
		activity.findViewById(R.id.buttonDefault).performClick();
		assertEquals(EmuEnvironment.getDefaultRomDir(),
				shadowOf(activity).getResultIntent().getStringExtra(RomDirActivity.INTENT_RESULT_PATH));
	}
}
