/*
 * Tests EmuLayout under Robolectric in three parts: the static trim that snaps item rectangles to
 * a grid, the default layout at several frame sizes and densities, and layouts saved and reloaded
 * per orientation. The last two build each layout through the layout helper, which runs the
 * constructor, init with the density, and then updateLayout with the frame. Item rectangles are
 * only read after those three calls.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.dormevex.johngbalite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmuLayoutTest {

	/**
	 * Every layout gets this same context, so a layout that one instance saves is read by the next
	 * instance built in the same test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The owner is passed through as given. The third test uses 5 for the instances it edits and 4
	 * for the one it plays, and the two react differently to a frame change.
	 */
	private EmuLayout layout(int owner, float density, int w, int h) {
		EmuLayout layout = new EmuLayout(context, owner);
		layout.init(density);
		layout.updateLayout(context, w, h);
		return layout;
	}

	@Test
	public void trimKeepsAtLeastOneUnitAndTheGameScreensSize() {
		// A tiny item snaps to the grid and keeps one unit
		Rect r = new Rect(20, 20, 23, 23);
		// With a grid of 16, the edges 20 and 23 move to 16 and 32, so the 3-pixel box grows to
		// one full unit of 16.
		EmuLayout.trim(r, 16, 0);
		assertEquals(new Rect(16, 16, 32, 32), r);
		// The game screen keeps the picture's size
		r = new Rect(10, 25, 160, 125);
		EmuLayout.trim(r, 16, 9);
		// The third argument is 9, which is the screen's item index, as getItemRect(9) below
		// shows. Left 10 and top 25 snap to 16 and 32, but the 150 x 100 size is kept instead of
		// being rounded to the grid.
		assertEquals(new Rect(16, 32, 166, 132), r);
	}

	@Test
	public void defaultLayoutFitsTheFrameAtEverySize() {
		// The A+B item is turned on so that item 7 takes part in the midpoint check below.
		EmuPreferences.setBoolean(context, R.string.pref_key_input_vpad_enable_ab, true);
		// Width, height, density x 2: phones in portrait and landscape, less the banner
		int[][] frames = { { 1080, 1794, 6 }, { 1920, 930, 6 }, { 480, 750, 3 }, { 800, 405, 3 }, { 320, 420, 2 }, { 480, 270, 2 } };
		for (int[] f : frames) {
			// The table stores the density times two, so 3 becomes 1.5. Owner 4 matches the
			// playing instance of the third test.
			EmuLayout layout = layout(4, f[2] / 2f, f[0], f[1]);
			assertEquals(f[0] > f[1], layout.isLandscape());
			// For each size passed to restoreDefault, item 8 must sit in the top right corner. No
			// enabled item other than 8 and the screen (9) may overlap it.
			for (int size = -2; size <= 2; size++) {
				layout.restoreDefault(context, size);
				Rect menu = layout.getItemRect(8);
				assertEquals(f[0], menu.right);
				assertEquals(0, menu.top);
				for (int i = 0; i < 16; i++) {
					Rect r = layout.getItemRect(i);
					if (!layout.isItemEnabled(i))
						continue;
					String at = f[0] + "x" + f[1] + " size " + size + " item " + i + " " + r;
					assertFalse(at, r.isEmpty());
					assertTrue(at, new Rect(0, 0, f[0], f[1]).contains(r));
					if (i != 8 && i != 9)
						assertFalse(at, Rect.intersects(r, menu));
				}
				Rect screen = layout.getItemRect(9);
				// This checks width*2 against height*3 within 3, which is a 3:2 screen up to
				// rounding. For example, 240 x 160 gives 480 on both sides.
				assertEquals(screen.width() * 2, screen.height() * 3, 3);
				// A+B sits between A and B
				Rect a = layout.getItemRect(1), b = layout.getItemRect(2), ab = layout.getItemRect(7);
				assertEquals((a.centerX() + b.centerX()) / 2, ab.centerX(), 1);
				assertEquals((a.centerY() + b.centerY()) / 2, ab.centerY(), 1);
			}
		}
	}

	@Test
	public void layoutsAreSavedAndLoadedPerOrientation() {
		EmuLayout portrait = layout(5, 1, 320, 480);
		// The editor moves item 0 one grid unit to the right before saving, so the moved rectangle
		// is what the portrait save holds.
		portrait.getItemRect(0).offset(16, 0);
		Rect moved = new Rect(portrait.getItemRect(0));
		portrait.setQuickSaveEnabled(false);
		portrait.saveLayout(context);

		EmuLayout landscape = layout(5, 1, 480, 320);
		Rect landDefault = new Rect(landscape.getItemRect(0));
		landscape.setFastForwardEnabled(false);
		landscape.saveLayout(context);

		// A new playing layout in a portrait frame must pick up the flags saved from the portrait
		// editor, and not those saved from the landscape editor.
		EmuLayout play = layout(4, 1, 320, 480);
		assertFalse(play.isQuickSaveEnabled());
		assertTrue(play.isFastForwardEnabled());
		// The emulator takes the saved layout again when its frame changes; the editor keeps its edits
		play.getItemRect(0).offset(16, 0);
		// 320 x 470 is still portrait. The playing layout reloads the saved rectangle and drops
		// its unsaved move, while the editor keeps its own extra 16.
		play.updateLayout(context, 320, 470);
		assertEquals(moved, play.getItemRect(0));
		portrait.getItemRect(0).offset(16, 0);
		portrait.updateLayout(context, 320, 470);
		assertEquals(moved.left + 16, portrait.getItemRect(0).left);

		// A landscape frame switches the playing layout to the landscape save, bringing its
		// rectangle and its pair of flags.
		play.updateLayout(context, 480, 320);
		assertEquals(landDefault, play.getItemRect(0));
		assertTrue(play.isQuickSaveEnabled());
		assertFalse(play.isFastForwardEnabled());
	}
}
