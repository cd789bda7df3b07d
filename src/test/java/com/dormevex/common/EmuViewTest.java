package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.dormevex.johngbalite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Key bits from touches on the virtual pad, its buttons' messages, and the picture. */
@RunWith(RobolectricTestRunner.class)
public class EmuViewTest {
	private Activity activity;
	private EmuLayout layout;
	private EmuView view;
	private final List<Integer> messages = new ArrayList<Integer>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		layout = new EmuLayout(activity, 4);
		view = new EmuView(activity, frame, new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)),
				layout, false);
		start();
	}

	private void start() {
		layout.init(1.0f);
		layout.updateLayout(activity, 480, 800);
		view.init(activity);
		view.updateLayout();
	}

	private Rect rect(int item) {
		return layout.getItemRect(item);
	}

	/** Sends one touch event; pointers are given as id, x, y triples */
	private void touch(int action, int... p) {
		int n = p.length / 3;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = p[i * 3];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = p[i * 3 + 1];
			coords[i].y = p[i * 3 + 2];
		}
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private int pointerAction(int action, int index) {
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void touchesGiveKeyBits() {
		Rect a = rect(EmuVirtualPad.ITEM_A), b = rect(EmuVirtualPad.ITEM_B), d = rect(EmuVirtualPad.ITEM_DPAD);
		int r = d.width() / 2;

		// A, sliding onto B, then up; a press vibrates
		touch(MotionEvent.ACTION_DOWN, 0, a.centerX(), a.centerY());
		assertEquals(EmuKeyPad.KEY_A, view.getKeyState());
		assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		touch(MotionEvent.ACTION_MOVE, 0, b.centerX(), b.centerY());
		assertEquals(EmuKeyPad.KEY_B, view.getKeyState());
		touch(MotionEvent.ACTION_UP, 0, b.centerX(), b.centerY());
		assertEquals(0, view.getKeyState());

		// The d-pad: directions by angle, a dead centre, and it keeps steering outside its rect
		touch(MotionEvent.ACTION_DOWN, 0, d.centerX() + r - 2, d.centerY());
		assertEquals(EmuKeyPad.KEY_RIGHT, view.getKeyState());
		touch(MotionEvent.ACTION_MOVE, 0, d.centerX() + r / 2, d.centerY() - r / 2);
		assertEquals(EmuKeyPad.KEY_RIGHT | EmuKeyPad.KEY_UP, view.getKeyState());
		touch(MotionEvent.ACTION_MOVE, 0, d.centerX() + 1, d.centerY() + 1);
		assertEquals(0, view.getKeyState());
		touch(MotionEvent.ACTION_MOVE, 0, d.centerX(), d.bottom + r);
		assertEquals(EmuKeyPad.KEY_DOWN, view.getKeyState());

		// A second finger on A adds its key; lifting the first leaves A
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 0, d.centerX(), d.bottom + r, 1, a.centerX(), a.centerY());
		assertEquals(EmuKeyPad.KEY_DOWN | EmuKeyPad.KEY_A, view.getKeyState());
		touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 0), 0, d.centerX(), d.bottom + r, 1, a.centerX(), a.centerY());
		assertEquals(EmuKeyPad.KEY_A, view.getKeyState());

		// Turbo pulses A; pad2 moves the keys to the second player's bits
		view.setTurbo(EmuKeyPad.KEY_A);
		assertEquals(EmuKeyPad.KEY_A, view.getKeyState() ^ view.getKeyState());
		view.setTurbo(0);
		view.setPad2Enabled(true);
		assertEquals(EmuKeyPad.KEY_A << EmuView.PAD2_SHIFT, view.getKeyState());
		view.setPad2Enabled(false);
		view.reset();
		assertEquals(0, view.getKeyState());

		// Diagonals off: only the nearer direction
		EmuPreferences.setInt(activity, R.string.pref_key_input_vpad_dpad_diagonals_size, 0);
		view.uninit();
		start();
		touch(MotionEvent.ACTION_DOWN, 0, d.centerX() + r / 2, d.centerY() - r / 2 + 2);
		assertEquals(EmuKeyPad.KEY_RIGHT, view.getKeyState());
		touch(MotionEvent.ACTION_UP, 0, 0, 0);
	}

	@Test
	public void toggleLrHiddenPadAndFunctionButtons() {
		Rect l = rect(EmuVirtualPad.ITEM_L), a = rect(EmuVirtualPad.ITEM_A);

		// With the L/R toggle, a tap on L keeps it pressed until the next tap
		view.setEnableToggleLR(true);
		touch(MotionEvent.ACTION_DOWN, 0, l.centerX(), l.centerY());
		touch(MotionEvent.ACTION_UP, 0, l.centerX(), l.centerY());
		assertEquals(EmuKeyPad.KEY_L, view.getKeyState());
		touch(MotionEvent.ACTION_DOWN, 0, l.centerX(), l.centerY());
		touch(MotionEvent.ACTION_UP, 0, l.centerX(), l.centerY());
		assertEquals(0, view.getKeyState());

		// A hidden pad gives no keys; quick save, quick load, fast forward and menu still work
		view.setVPadEnabled(false);
		touch(MotionEvent.ACTION_DOWN, 0, a.centerX(), a.centerY());
		assertEquals(0, view.getKeyState());
		touch(MotionEvent.ACTION_UP, 0, 0, 0);
		for (int item : new int[] { EmuVirtualPad.ITEM_QUICK_SAVE, EmuVirtualPad.ITEM_QUICK_LOAD,
				EmuVirtualPad.ITEM_FAST_FORWARD }) {
			Rect f = rect(item);
			touch(MotionEvent.ACTION_DOWN, 0, f.centerX(), f.centerY());
			touch(MotionEvent.ACTION_UP, 0, f.centerX(), f.centerY());
		}
		Rect menu = rect(EmuVirtualPad.ITEM_MENU);
		assertEquals(menu.width(), view.getMenuButton().getLayoutParams().width);
		assertTrue(view.getMenuButton().performClick());
		shadowOf(Looper.getMainLooper()).idle();
		messages.remove((Integer) EmuActivity.HANDLER_NEED_UPDATE_SIZE);
		assertEquals(List.of(101, 102, 103, 104), messages);

		// The picture takes the whole texture buffer, up to its last pixel
		view.getTexBuf().putShort((240 * 160 - 1) * 2, (short) 0x001F);
		view.requestDrawFrame();
		assertEquals(0xFF0000FF, view.createScreenBitmap().getPixel(239, 159));
	}
}
