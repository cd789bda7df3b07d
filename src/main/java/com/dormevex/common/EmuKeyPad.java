package com.dormevex.common;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;

import com.dormevex.johngbalite.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns hardware keys into GBA key bits: the keys of the enabled gamepads (GamePadDevice, MOGA
 * ones through MogaHelper) as their key maps say, and the usual gamepad keys of a device no
 * gamepad is set up for. Function buttons send EmuActivity's handler messages, and the first key
 * from a gamepad asks it to hide the virtual pad.
 */
public class EmuKeyPad implements MogaHelper.Callback {
	// GBA key bits
	public static final int KEY_A = 1;
	public static final int KEY_B = 2;
	public static final int KEY_SELECT = 4;
	public static final int KEY_START = 8;
	public static final int KEY_RIGHT = 16;
	public static final int KEY_LEFT = 32;
	public static final int KEY_UP = 64;
	public static final int KEY_DOWN = 128;
	public static final int KEY_R = 256;
	public static final int KEY_L = 512;

	// EmuActivity's handler messages
	public static final int HANDLER_SCREENSHOT = 100;
	public static final int HANDLER_QUICK_SAVE = 101;
	public static final int HANDLER_QUICK_LOAD = 102;
	public static final int HANDLER_FAST_FORWARD = 103;
	public static final int HANDLER_MENU = 104;
	public static final int HANDLER_HIDE_VPAD = 200;

	/** A held turbo button keeps its keys above this shift */
	private static final int TURBO_SHIFT = 16;
	/** MOGA keys are held under ids above this, hardware keys under device id and key code */
	private static final long MOGA_ID = 1L << 62;

	private Handler mHandler = null;
	private MogaHelper mMogaHelper = new MogaHelper();
	private ArrayList<GamePadDevice> mDevices = new ArrayList<GamePadDevice>();

	/** The keys held: GBA bits, and turbo bits above TURBO_SHIFT */
	private HashMap<Long, Integer> mHeld = new HashMap<Long, Integer>();
	private int mTurbo = 0;
	private boolean mTurboPhase = false;
	private boolean mGamePadUsed = false;

	public EmuKeyPad(Context context, Handler handler) {
		mHandler = handler;
		mMogaHelper.init(context, this);
	}

	/** Loads the enabled gamepads */
	public synchronized void init(Context context) {
		mDevices.clear();
		for (GamePadDevice device : GamePadDevice.loadPreferences(context)) {
			if (device.getEnable())
				mDevices.add(device);
		}
		mHeld.clear();
		mGamePadUsed = false;
	}

	public synchronized void uninit() {
		mDevices.clear();
		mHeld.clear();
	}

	/** Releases every key */
	public synchronized void reset() {
		mHeld.clear();
	}

	public void onPause() {
		reset();
		mMogaHelper.onPasue();
	}

	public void onResume() {
		mMogaHelper.onResume();
	}

	public void onDestroy() {
		mMogaHelper.uninit();
	}

	/** The keys in turboKey (GBA bits) pulse while held */
	public synchronized void setTurbo(int turboKey) {
		mTurbo = turboKey;
	}

	/** GBA key bits for the next frame; turbo keys are on every other frame */
	public synchronized int getKeyState() {
		mTurboPhase = !mTurboPhase;

		int held = 0;
		for (int value : mHeld.values())
			held |= value;
		int keys = held & ((1 << TURBO_SHIFT) - 1);
		int turbo = (held >>> TURBO_SHIFT) | (keys & mTurbo);

		return mTurboPhase ? (keys | turbo) : (keys & ~turbo);
	}

	/** @return true when the key is the pad's */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKey(true, getKeyId(keyCode, event), findButton(keyCode, event),
				event.getRepeatCount() > 0);
	}

	/** @return true when the key is the pad's */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKey(false, getKeyId(keyCode, event), findButton(keyCode, event),
				false);
	}

	@Override
	public void onMogaKeyDown(int id, String name, int keyCode) {
		onKey(true, MOGA_ID + ((long) id << 32) + keyCode,
				findMogaButton(name, keyCode), false);
	}

	@Override
	public void onMogaKeyUp(int id, String name, int keyCode) {
		onKey(false, MOGA_ID + ((long) id << 32) + keyCode,
				findMogaButton(name, keyCode), false);
	}

	private long getKeyId(int keyCode, KeyEvent event) {
		return ((long) event.getDeviceId() << 32) + keyCode;
	}

	/** @param resId the button's title_gamepad_* string, 0 when the key is not the pad's */
	private synchronized boolean onKey(boolean down, long keyId, int resId,
			boolean repeat) {
		if (resId == 0)
			return false;

		if (!down) {
			mHeld.remove(keyId);
			return true;
		}
		if (repeat)
			return true;

		if (!mGamePadUsed) {
			mGamePadUsed = true;
			mHandler.sendEmptyMessage(HANDLER_HIDE_VPAD);
		}

		int message = getMessage(resId);
		if (message != 0) {
			mHandler.sendEmptyMessage(message);
		} else {
			int turbo = getTurboBits(resId);
			mHeld.put(keyId, turbo != 0 ? (turbo << TURBO_SHIFT)
					: getKeyBits(resId));
		}
		return true;
	}

	/** The mapped button of an enabled gamepad for this device, or the usual gamepad keys */
	private synchronized int findButton(int keyCode, KeyEvent event) {
		String name = GamePadDevice.getInputDeviceName(event.getDeviceId());
		String descriptor = GamePadDevice
				.getInputDeviceDescpritor(event.getDeviceId());

		boolean deviceFound = false;
		for (GamePadDevice device : mDevices) {
			if (device.getMoga() || !isSameDevice(device, name, descriptor))
				continue;
			deviceFound = true;
			int resId = findButton(device, keyCode);
			if (resId != 0)
				return resId;
		}
		if (deviceFound)
			return 0;

		return getDefaultButton(keyCode);
	}

	private synchronized int findMogaButton(String name, int keyCode) {
		for (GamePadDevice device : mDevices) {
			if (device.getMoga()
					&& (device.getDeviceName().isEmpty() || device
							.getDeviceName().equals(name))) {
				int resId = findButton(device, keyCode);
				if (resId != 0)
					return resId;
			}
		}
		return 0;
	}

	/** The descriptor decides when both have one, else the name */
	private static boolean isSameDevice(GamePadDevice device, String name,
			String descriptor) {
		if (!device.getDescriptor().isEmpty() && !descriptor.isEmpty())
			return device.getDescriptor().equals(descriptor);
		return !device.getDeviceName().isEmpty()
				&& device.getDeviceName().equals(name);
	}

	private static int findButton(GamePadDevice device, int keyCode) {
		if (keyCode == 0)
			return 0;
		for (GamePadDevice.Button button : device.getButtons()) {
			if (button.keyCode == keyCode)
				return button.resId;
		}
		return 0;
	}

	/** The keys of a gamepad that no GamePadDevice is set up for */
	private static int getDefaultButton(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return R.string.title_gamepad_button_up;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return R.string.title_gamepad_button_down;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return R.string.title_gamepad_button_left;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return R.string.title_gamepad_button_right;
		case KeyEvent.KEYCODE_BUTTON_A:
			return R.string.title_gamepad_button_a;
		case KeyEvent.KEYCODE_BUTTON_B:
			return R.string.title_gamepad_button_b;
		case KeyEvent.KEYCODE_BUTTON_L1:
			return R.string.title_gamepad_button_l;
		case KeyEvent.KEYCODE_BUTTON_R1:
			return R.string.title_gamepad_button_r;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			return R.string.title_gamepad_button_select;
		case KeyEvent.KEYCODE_BUTTON_START:
			return R.string.title_gamepad_button_start;
		default:
			return 0;
		}
	}

	private static int getKeyBits(int resId) {
		switch (resId) {
		case R.string.title_gamepad_button_up:
			return KEY_UP;
		case R.string.title_gamepad_button_down:
			return KEY_DOWN;
		case R.string.title_gamepad_button_left:
			return KEY_LEFT;
		case R.string.title_gamepad_button_right:
			return KEY_RIGHT;
		case R.string.title_gamepad_button_a:
			return KEY_A;
		case R.string.title_gamepad_button_b:
			return KEY_B;
		case R.string.title_gamepad_button_l:
			return KEY_L;
		case R.string.title_gamepad_button_r:
			return KEY_R;
		case R.string.title_gamepad_button_select:
			return KEY_SELECT;
		case R.string.title_gamepad_button_start:
			return KEY_START;
		default:
			return 0;
		}
	}

	private static int getTurboBits(int resId) {
		switch (resId) {
		case R.string.title_gamepad_button_turboa:
			return KEY_A;
		case R.string.title_gamepad_button_turbob:
			return KEY_B;
		case R.string.title_gamepad_button_turbol:
			return KEY_L;
		case R.string.title_gamepad_button_turbor:
			return KEY_R;
		default:
			return 0;
		}
	}

	private static int getMessage(int resId) {
		switch (resId) {
		case R.string.title_gamepad_function_screenshot:
			return HANDLER_SCREENSHOT;
		case R.string.title_gamepad_function_quicksave:
			return HANDLER_QUICK_SAVE;
		case R.string.title_gamepad_function_quickload:
			return HANDLER_QUICK_LOAD;
		case R.string.title_gamepad_function_fastforward:
			return HANDLER_FAST_FORWARD;
		case R.string.title_gamepad_function_menu:
			return HANDLER_MENU;
		default:
			return 0;
		}
	}
}
