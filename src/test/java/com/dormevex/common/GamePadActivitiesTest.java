/*
 * Drives the gamepad screens under Robolectric: the device list, the key map editor and the key
 * detect screen, with two fake pads added to the shadow InputManager before each test. Devices are
 * written through GamePadDevice preferences and read back with loadPreferences to check what each
 * screen saved. mapKey chains the screens the way the app does: a row click in the key map starts
 * key detect for a result, a key from the pad finishes detect, and that result is handed back to
 * the key map, which stores the key. The save ids asserted in aFreedSaveIdIsReused start at 0, so
 * each test relies on starting with no saved devices.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GamePadActivitiesTest {

	/**
	 * Device ids of the two fake pads; saved devices and detect intents carry only PAD's name and
	 * descriptor, so a key from OTHER is the refused case.
	 */
	private static final int PAD = 7, OTHER = 8;
	/** Rows of the key map: the name row, then the buttons (Up, Down, ...) */
	private static final int ROW_UP = 1, ROW_DOWN = 2;

	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		InputManager im = ctx.getSystemService(InputManager.class);
		// Both pads are registered so the activities can resolve a key event's device id to a name
		// and descriptor.
		shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(PAD).setName("Pad One").setDescriptor("desc-1").build());
		shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(OTHER).setName("Pad Two").setDescriptor("desc-2").build());
	}

	/**
	 * A key-down with no repeat or meta state; only the device id matters, since key detect uses
	 * it to tell which pad sent the key.
	 */
	private static KeyEvent key(int keyCode, int deviceId) {
		return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, deviceId, 0);
	}

	/**
	 * Persists a device bound to Pad One with Up already set to BUTTON_A, which gives it a save id
	 * that a key map can be opened with; enable decides its check mark in the device list.
	 */
	private GamePadDevice saved(String name, boolean enable) {
		GamePadDevice device = new GamePadDevice(ctx);
		device.setName(name);
		device.setDeviceName("Pad One");
		device.setDescriptor("desc-1");
		device.setEnable(enable);
		device.getButtons().get(0).keyCode = KeyEvent.KEYCODE_BUTTON_A;
		device.savePreferences(ctx);
		return device;
	}

	private GamePadKeyMapActivity startKeyMap(int saveId) {
		// The SaveID extra picks the saved device to edit; the device list passes -1 for a new
		// one.
		Intent intent = new Intent(ctx, GamePadKeyMapActivity.class).putExtra("SaveID", saveId);
		return Robolectric.buildActivity(GamePadKeyMapActivity.class, intent).setup().get();
	}

	private GamePadKeyDetectActivity startDetect(Intent intent) {
		return Robolectric.buildActivity(GamePadKeyDetectActivity.class, intent).setup().get();
	}

	/** Clicks a button row, presses the key on the pad in key detect and hands the result back */
	private void mapKey(GamePadKeyMapActivity map, int row, int keyCode) {
		ListView list = map.findViewById(R.id.listView_keymap);
		shadowOf(list).performItemClick(row);
		// Taking the started intent consumes it, so each mapKey call sees only the detect start
		// its own click caused.
		Intent toDetect = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(GamePadKeyDetectActivity.class.getName(), toDetect.getComponent().getClassName());
		GamePadKeyDetectActivity detect = startDetect(toDetect);
		// The key comes from PAD, whose descriptor matches the intent, so detect accepts it and
		// finishes at once.
		detect.dispatchKeyEvent(key(keyCode, PAD));
		assertTrue(detect.isFinishing());
		// Feeding detect's result code and intent back is what makes the key map store the key and
		// save the device.
		shadowOf(map).receiveResult(toDetect, shadowOf(detect).getResultCode(), shadowOf(detect).getResultIntent());
	}

	private static String text(ListView list, int row, int id) {
		// Renders a fresh row with no convert view, so the text reflects the adapter's current
		// data and not a view drawn earlier.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void addDeviceAndMapAButtonSavesItWithItsName() {
		GamePadDeviceActivity devices = Robolectric.buildActivity(GamePadDeviceActivity.class).setup().get();
		// With no saved devices the list shows its empty message.
		assertEquals(View.VISIBLE, devices.findViewById(R.id.textView_gamepad_device_nothing).getVisibility());
		shadowOf(devices).clickMenuItem(R.id.menu_gamepad_device_add);
		Intent toMap = shadowOf(devices).getNextStartedActivityForResult().intent;
		// Adding a device opens the key map with SaveID -1, the value for a new device.
		assertEquals(-1, toMap.getIntExtra("SaveID", 0));

		GamePadKeyMapActivity map = Robolectric.buildActivity(GamePadKeyMapActivity.class, toMap).setup().get();
		mapKey(map, ROW_UP, KeyEvent.KEYCODE_BUTTON_A);
		ListView keys = map.findViewById(R.id.listView_keymap);
		assertEquals(ctx.getString(R.string.title_gamepad_button_up), text(keys, ROW_UP, android.R.id.text1));
		assertEquals("BUTTON A", text(keys, ROW_UP, android.R.id.text2));
		// The name row shows the device name followed by the pad's name in parentheses; a new
		// device takes the pad's name.
		assertEquals("Pad One (Pad One)", text(keys, 0, android.R.id.text2));

		// Mapping one key is enough to have saved the new device with the pad's descriptor.
		GamePadDevice[] all = GamePadDevice.loadPreferences(ctx);
		assertEquals(1, all.length);
		assertEquals("Pad One", all[0].getName());
		assertEquals("desc-1", all[0].getDescriptor());
		assertEquals(R.string.title_gamepad_button_up, all[0].getButtons().get(0).resId);
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, all[0].getButtons().get(0).keyCode);

		// Even a cancelled result makes the list reload, and the new device shows up checked.
		shadowOf(devices).receiveResult(toMap, Activity.RESULT_CANCELED, null);
		ListView list = devices.findViewById(R.id.listView_gamepad_device);
		assertEquals("Pad One", list.getAdapter().getItem(0).toString());
		assertTrue(list.isItemChecked(0));
	}

	@Test
	public void aKeyUsedByAnotherButtonMovesToTheNewOne() {
		GamePadKeyMapActivity map = startKeyMap(saved("Mine", true).getSaveId());
		// Up already holds BUTTON_A, so mapping it to Down takes it off Up: Up reads as no key and
		// stores key code 0.
		mapKey(map, ROW_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		ListView keys = map.findViewById(R.id.listView_keymap);
		assertEquals(ctx.getString(R.string.title_gamepad_keycode_none), text(keys, ROW_UP, android.R.id.text2));
		assertEquals("BUTTON A", text(keys, ROW_DOWN, android.R.id.text2));
		GamePadDevice device = GamePadDevice.loadPreferences(ctx)[0];
		assertEquals(0, device.getButtons().get(0).keyCode);
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, device.getButtons().get(1).keyCode);
		assertEquals("Mine", device.getName());
	}

	@Test
	public void clearRemovesTheButtonsKey() {
		GamePadKeyMapActivity map = startKeyMap(saved("Mine", true).getSaveId());
		ListView keys = map.findViewById(R.id.listView_keymap);
		// The key map reads the button from the row's id, one less than its position
		TestRoms.contextItem(map, R.id.menu_gamepad_keymap_clear, ROW_UP - 1);
		assertEquals(ctx.getString(R.string.title_gamepad_keycode_none), text(keys, ROW_UP, android.R.id.text2));
		assertEquals(0, GamePadDevice.loadPreferences(ctx)[0].getButtons().get(0).keyCode);
	}

	@Test
	public void renameRefusesAnInvalidCharacterAndSavesAValidName() {
		GamePadKeyMapActivity map = startKeyMap(saved("Mine", true).getSaveId());
		ListView keys = map.findViewById(R.id.listView_keymap);
		// Clicking the name row opens a rename dialog whose EditText is filled with the current
		// name.
		shadowOf(keys).performItemClick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("Mine", edit.getText().toString());

		// A name with "/" brings an error toast, keeps the dialog open and leaves the stored name
		// as it was.
		edit.setText("a/b");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(ctx.getString(R.string.msg_gamepad_error_invalidchar), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals("Mine", GamePadDevice.loadPreferences(ctx)[0].getName());

		// A valid name closes the dialog, is saved, and appears in the name row.
		edit.setText("Living room");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("Living room", GamePadDevice.loadPreferences(ctx)[0].getName());
		assertEquals("Living room (Pad One)", text(keys, 0, android.R.id.text2));
	}

	@Test
	public void deviceListShowsTogglesAndDeletes() {
		// beta is saved first, yet Alpha is row 0, so the list is not in save order; check marks
		// follow each device's enable flag.
		saved("beta", true);
		GamePadDevice alpha = saved("Alpha", false);
		GamePadDeviceActivity devices = Robolectric.buildActivity(GamePadDeviceActivity.class).setup().get();
		ListView list = devices.findViewById(R.id.listView_gamepad_device);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alpha", list.getAdapter().getItem(0).toString());
		assertFalse(list.isItemChecked(0));
		assertTrue(list.isItemChecked(1));

		// Clicking a row flips the device's enable flag and saves it; a new GamePadDevice reloads
		// it by save id to prove it.
		shadowOf(list).performItemClick(0);
		GamePadDevice reloaded = new GamePadDevice(ctx);
		reloaded.loadPreferences(ctx, alpha.getSaveId());
		assertTrue(reloaded.getEnable());

		// Delete asks for confirmation naming the device; after OK and running the main looper the
		// list drops the row.
		TestRoms.contextItem(devices, R.id.menu_gamepad_device_delete, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx.getString(R.string.msg_gamepad_device_delete) + "Alpha", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("beta", GamePadDevice.loadPreferences(ctx)[0].getName());
		assertTrue(list.isItemChecked(0));
	}

	@Test
	public void keyDetectGivesUpAfter15SecondsOrAtATapAndRefusesAnotherDevice() {
		// Starts detect for button position 4 of Pad One as a non-MOGA device.
		Intent intent = new Intent(ctx, GamePadKeyDetectActivity.class)
				.putExtra(GamePadKeyDetectActivity.INTENT_POSITION, 4)
				.putExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME, "Pad One")
				.putExtra(GamePadKeyDetectActivity.INTENT_MOGA, false)
				.putExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR, "desc-1");
		GamePadKeyDetectActivity detect = startDetect(intent);
		TextView msg = detect.findViewById(R.id.textView_gamepad_keydetect_msg);
		// The message opens with the full 15 second countdown.
		assertEquals(String.format(ctx.getString(R.string.msg_gamepad_keydetect), 15), msg.getText().toString());

		// A key from OTHER is refused with a toast, and a MOGA key here gives a second toast;
		// neither ends detect.
		detect.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_B, OTHER));
		assertEquals(ctx.getString(R.string.msg_gamepad_different), ShadowToast.getTextOfLatestToast());
		detect.onMogaKeyDown(0, "Pad One", KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(detect.isFinishing());

		// Fourteen seconds on the test clock are not enough for the countdown to run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertFalse(detect.isFinishing());
		// each second's tick runs a little late on the test clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(detect.isFinishing());
		// Timing out finishes with no result intent, so nothing is mapped.
		assertNull(shadowOf(detect).getResultIntent());

		// A tap ends it at once, and the countdown stops with it
		ActivityController<GamePadKeyDetectActivity> tapped = Robolectric.buildActivity(GamePadKeyDetectActivity.class, intent).setup();
		// A single-pointer touch down ends detect at once.
		tapped.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(tapped.get().isFinishing());
		// After the tapped activity is destroyed, two more seconds pass yet its message still
		// shows 15, so no tick touched it.
		tapped.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		msg = tapped.get().findViewById(R.id.textView_gamepad_keydetect_msg);
		assertEquals(String.format(ctx.getString(R.string.msg_gamepad_keydetect), 15), msg.getText().toString());
	}

	@Test
	public void aFreedSaveIdIsReused() {
		// Save ids take the lowest free slot: first gets 0 and second 1, clearing first frees 0,
		// and third takes it, leaving two saved devices.
		GamePadDevice first = saved("first", true);
		assertEquals(0, first.getSaveId());
		assertEquals(1, saved("second", true).getSaveId());
		first.clearPreferences(ctx);
		assertEquals(0, saved("third", true).getSaveId());
		assertEquals(2, GamePadDevice.loadPreferences(ctx).length);
	}
}
