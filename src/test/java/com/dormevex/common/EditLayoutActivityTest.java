/*
 * Drives EditLayoutActivity in portrait with real touch events and dialog clicks, and reads the
 * results straight from its private EmuLayout. open builds a new activity, fetches mLayout by
 * reflection and takes the first child of FrameLayout_main as the view that receives the touches.
 * Item 1 is the A button and item 8 is the menu button, and positions and sizes are checked in
 * multiples of getLayoutUnit. Saving and cancelling are checked by opening again, because each
 * opening loads whatever layout was last saved.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.dormevex.johngbalite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EditLayoutActivityTest {

	private EditLayoutActivity activity;
	private EmuLayout layout;
	private View view;

	private void open() {
		// What EmuPrefActivity sends for the portrait entries
		Intent intent = new Intent().putExtra("Orientation", 1);
		activity = Robolectric.buildActivity(EditLayoutActivity.class, intent).setup().get();
		// Runs the posted work so the layout has its size before any rect is read.
		shadowOf(Looper.getMainLooper()).idle();
		// mLayout is private, so it is read through ReflectionHelpers.
		layout = ReflectionHelpers.getField(activity, "mLayout");
		view = ((FrameLayout) activity.findViewById(R.id.FrameLayout_main)).getChildAt(0);
	}

	private void touch(int action, int x, int y) {
		// Uses a down time of 0 and a meta state of 0, and each event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags item 1 (A) from its centre by (dx, dy) and lets go */
	private Rect dragA(int dx, int dy) {
		Rect a = layout.getItemRect(1);
		int x = a.centerX(), y = a.centerY();
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		// A copy, so the caller keeps this position even if later moves change the rect the layout
		// returned.
		return new Rect(layout.getItemRect(1));
	}

	private AlertDialog menuDialog(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void dragMovesByWholeUnitsInsideTheScreenAndOffTheMenu() {
		open();
		int unit = layout.getLayoutUnit();
		Rect a = new Rect(layout.getItemRect(1));
		int x = a.centerX(), y = a.centerY();
		touch(MotionEvent.ACTION_DOWN, x, y);
		// 2.3 units left: the item moves 2 units
		touch(MotionEvent.ACTION_MOVE, x - unit * 23 / 10, y + unit / 3);
		// The vertical drift of a third of a unit is too small to move the item, so top and bottom
		// stay the same.
		assertEquals(new Rect(a.left - 2 * unit, a.top, a.right - 2 * unit, a.bottom), layout.getItemRect(1));
		// Far to the right: it stops at the screen's edge
		touch(MotionEvent.ACTION_MOVE, x + 1000, y);
		Rect atEdge = new Rect(layout.getItemRect(1));
		// The move is clamped so the right edge sits on the layout's width.
		assertEquals(layout.getWidth(), atEdge.right);
		// Up into the menu button: the step is refused
		touch(MotionEvent.ACTION_MOVE, x + 1000, 0);
		assertEquals(atEdge, layout.getItemRect(1));
		// Letting go at the refused point leaves the item at its last accepted place.
		touch(MotionEvent.ACTION_UP, x + 1000, 0);
		assertEquals(atEdge, layout.getItemRect(1));
	}

	@Test
	public void longPressOpensTheSizeMenuAndASizeChangesTheItem() {
		open();
		int unit = layout.getLayoutUnit();
		Rect a = new Rect(layout.getItemRect(1));
		touch(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		// Advancing the looper past the long-press timeout while the finger stays down opens the
		// size menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(5, sizes.getListView().getAdapter().getCount());
		shadowOf(sizes).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The first of the five sizes makes A 2 units wide, and its left edge stays where it was.
		assertEquals(2 * unit, layout.getItemRect(1).width());
		assertEquals(a.left, layout.getItemRect(1).left);

		// The menu button's size comes from the options menu, and it keeps to the top right
		shadowOf(menuDialog(R.id.menu_editlayout_menu_button_size)).clickOnItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		Rect menu = layout.getItemRect(8);
		// Entry 4 makes the menu button 5 units wide, and it grows leftward so its right edge
		// stays on the screen's edge.
		assertEquals(5 * unit, menu.width());
		assertEquals(layout.getWidth(), menu.right);
	}

	@Test
	public void itemsDialogSwitchesItemsOffAndOn() {
		open();
		AlertDialog items = menuDialog(R.id.menu_editlayout_items);
		shadowOf(items).clickOnItem(0);
		shadowOf(items).clickOnItem(3);
		// After entries 0 and 3 are clicked, items 0, 1 and 12 have no rect while 9 and 10 stay
		// on. Disabled items report a null rect.
		assertNull(layout.getItemRect(0));
		assertNull(layout.getItemRect(1));
		assertNull(layout.getItemRect(12));
		assertTrue(layout.isItemEnabled(10));
		assertTrue(layout.isItemEnabled(9));
		shadowOf(items).clickOnItem(0);
		assertTrue(layout.isItemEnabled(0));
		// A second click on entry 0 brings item 0 back but not item 12, so entries do not map one
		// to one onto items.
		assertFalse(layout.isItemEnabled(12));
	}

	@Test
	public void resetWithASizeRestoresTheDefaultLayout() {
		open();
		// Moves A first, so the reset has something to undo.
		dragA(-3 * layout.getLayoutUnit(), 0);
		shadowOf(menuDialog(R.id.menu_editlayout_reset)).clickOnItem(3);
		// Reset entry 3 selects VPad size 1.
		assertEquals(1, layout.getVPadSize());

		// Nothing is saved yet: a fresh layout for the same frame is the default one of size 1
		EmuLayout fresh = new EmuLayout(activity, 4);
		// The same density and frame size make its rects comparable pixel for pixel with the
		// edited layout.
		fresh.init(layout.getDensity());
		fresh.updateLayout(activity, layout.getWidth(), layout.getHeight());
		for (int i = 0; i < 16; i++)
			assertEquals("item " + i, fresh.getItemRect(i), layout.getItemRect(i));
		// At size 1 the default A button is 5 units wide.
		assertEquals(5 * layout.getLayoutUnit(), layout.getItemRect(1).width());
	}

	@Test
	public void saveKeepsTheLayoutForTheNextOpeningAndCancelDoesNot() {
		open();
		// A is moved 2 units left, and the save item both keeps the layout and closes the screen.
		Rect saved = dragA(-2 * layout.getLayoutUnit(), 0);
		shadowOf(activity).clickMenuItem(R.id.menu_editlayout_save);
		assertTrue(activity.isFinishing());

		open();
		assertEquals(saved, layout.getItemRect(1));
		// The second opening moves A up 3 units and then cancels. The third opening still shows
		// the saved place, so the cancel discarded that move.
		assertNotEquals(saved, dragA(0, -3 * layout.getLayoutUnit()));
		shadowOf(activity).clickMenuItem(R.id.menu_editlayout_cancel);
		assertTrue(activity.isFinishing());

		open();
		assertEquals(saved, layout.getItemRect(1));
	}
}
