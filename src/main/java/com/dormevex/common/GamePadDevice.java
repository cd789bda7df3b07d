package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dormevex.johngbalite.R;

/**
 * A gamepad the user has set up: its own name, the input device it stands for (name and
 * descriptor, or a MOGA controller), the player it plays, whether it is used, and the key code
 * mapped to each GBA button and function. Devices are kept in the default SharedPreferences under
 * their save id.
 */
public class GamePadDevice {

	/**
	 * One mappable button: resId is the string that names it and says what it maps (one of
	 * the title_gamepad_button_* and title_gamepad_function_* strings); keyCode is the key
	 * mapped to it, 0 for none.
	 */
	public static class Button {
		public final int resId;
		public int keyCode = 0;

		public Button(int resId) {
			this.resId = resId;
		}
	}

	/** The buttons of every device, in the order the key map lists them */
	private static final int[] BUTTON_RES_IDS = {
		R.string.title_gamepad_button_up,
		R.string.title_gamepad_button_down,
		R.string.title_gamepad_button_left,
		R.string.title_gamepad_button_right,
		R.string.title_gamepad_button_a,
		R.string.title_gamepad_button_b,
		R.string.title_gamepad_button_l,
		R.string.title_gamepad_button_r,
		R.string.title_gamepad_button_select,
		R.string.title_gamepad_button_start,
		R.string.title_gamepad_button_turboa,
		R.string.title_gamepad_button_turbob,
		R.string.title_gamepad_button_turbol,
		R.string.title_gamepad_button_turbor,
		R.string.title_gamepad_function_menu,
		R.string.title_gamepad_function_quicksave,
		R.string.title_gamepad_function_quickload,
		R.string.title_gamepad_function_fastforward,
		R.string.title_gamepad_function_screenshot,
	};

	/** Preference keys: KEY_PREFIX + save id + "_" + field */
	private static final String KEY_PREFIX = "GamePadDevice_";
	private static final String KEY_NAME = "Name";
	private static final String KEY_DEVICE_NAME = "DeviceName";
	private static final String KEY_DESCRIPTOR = "Descriptor";
	private static final String KEY_MOGA = "Moga";
	private static final String KEY_PLAYER = "Player";
	private static final String KEY_ENABLE = "Enable";
	/** followed by the entry name of the button's resId */
	private static final String KEY_BUTTON = "Key_";

	private final Context mContext;
	private String mName = "";
	private String mDeviceName = "";
	private String mDescriptor = "";
	private boolean mMoga = false;
	/** 0 auto, 1 player 1, 2 player 2 */
	private int mPlayer = 0;
	private boolean mEnable = true;
	/** -1 until the device is first saved */
	private int mSaveId = -1;
	private final List<Button> mButtons = new ArrayList<Button>();

	public GamePadDevice(Context context) {
		mContext = context.getApplicationContext();
		for (int i = 0; i < BUTTON_RES_IDS.length; i++) {
			mButtons.add(new Button(BUTTON_RES_IDS[i]));
		}
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	/** Name of the input device the keys come from */
	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
	}

	/** Descriptor of the input device the keys come from ("" for MOGA) */
	public String getDescriptor() {
		return mDescriptor;
	}

	public void setDescriptor(String descriptor) {
		mDescriptor = descriptor;
	}

	public boolean getMoga() {
		return mMoga;
	}

	public void setMoga(boolean moga) {
		mMoga = moga;
	}

	public int getPlayer() {
		return mPlayer;
	}

	public void setPlayer(int player) {
		mPlayer = player;
	}

	/** The player's title string */
	public String getPlayerName() {
		switch (mPlayer) {
		case 1:
			return mContext.getString(R.string.title_gamepad_player1);
		case 2:
			return mContext.getString(R.string.title_gamepad_player2);
		default:
			return mContext.getString(R.string.title_gamepad_player_auto);
		}
	}

	public boolean getEnable() {
		return mEnable;
	}

	public void setEnable(boolean enable) {
		mEnable = enable;
	}

	public int getSaveId() {
		return mSaveId;
	}

	public List<Button> getButtons() {
		return mButtons;
	}

	/** What the device list shows */
	@Override
	public String toString() {
		return mName;
	}

	private static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String key(int saveId, String field) {
		return KEY_PREFIX + saveId + "_" + field;
	}

	private static String buttonKey(Context context, int saveId, Button button) {
		return key(saveId, KEY_BUTTON + context.getResources().getResourceEntryName(button.resId));
	}

	/** Reads the device saved under saveId into this one */
	public void loadPreferences(Context context, int saveId) {
		SharedPreferences pref = getPref(context);
		mSaveId = saveId;
		mName = pref.getString(key(saveId, KEY_NAME), "");
		mDeviceName = pref.getString(key(saveId, KEY_DEVICE_NAME), "");
		mDescriptor = pref.getString(key(saveId, KEY_DESCRIPTOR), "");
		mMoga = pref.getBoolean(key(saveId, KEY_MOGA), false);
		mPlayer = pref.getInt(key(saveId, KEY_PLAYER), 0);
		mEnable = pref.getBoolean(key(saveId, KEY_ENABLE), true);
		for (Button button : mButtons) {
			button.keyCode = pref.getInt(buttonKey(context, saveId, button), 0);
		}
	}

	/** Saves the device; a device not saved before takes the lowest free save id */
	public void savePreferences(Context context) {
		SharedPreferences pref = getPref(context);
		if (mSaveId == -1) {
			int id = 0;
			while (pref.contains(key(id, KEY_NAME)))
				id++;
			mSaveId = id;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key(mSaveId, KEY_NAME), mName);
		editor.putString(key(mSaveId, KEY_DEVICE_NAME), mDeviceName);
		editor.putString(key(mSaveId, KEY_DESCRIPTOR), mDescriptor);
		editor.putBoolean(key(mSaveId, KEY_MOGA), mMoga);
		editor.putInt(key(mSaveId, KEY_PLAYER), mPlayer);
		editor.putBoolean(key(mSaveId, KEY_ENABLE), mEnable);
		for (Button button : mButtons) {
			editor.putInt(buttonKey(context, mSaveId, button), button.keyCode);
		}
		editor.commit();
	}

	/** Removes the saved device; its save id becomes free */
	public void clearPreferences(Context context) {
		String prefix = KEY_PREFIX + mSaveId + "_";
		SharedPreferences pref = getPref(context);
		SharedPreferences.Editor editor = pref.edit();
		for (String key : pref.getAll().keySet()) {
			if (key.startsWith(prefix))
				editor.remove(key);
		}
		editor.commit();
	}

	/** All saved devices in save id order, an empty array when there are none */
	public static GamePadDevice[] loadPreferences(Context context) {
		List<Integer> ids = new ArrayList<Integer>();
		String suffix = "_" + KEY_NAME;
		for (String key : getPref(context).getAll().keySet()) {
			if (key.startsWith(KEY_PREFIX) && key.endsWith(suffix)) {
				String id = key.substring(KEY_PREFIX.length(), key.length() - suffix.length());
				ids.add(Integer.parseInt(id));
			}
		}
		Integer[] sorted = ids.toArray(new Integer[ids.size()]);
		Arrays.sort(sorted);
		GamePadDevice[] devices = new GamePadDevice[sorted.length];
		for (int i = 0; i < sorted.length; i++) {
			devices[i] = new GamePadDevice(context);
			devices[i].loadPreferences(context, sorted[i]);
		}
		return devices;
	}

	/** Name of the input device with that id, "" when unknown */
	public static String getInputDeviceName(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		if (device == null)
			return "";
		return device.getName();
	}

	/** Descriptor of the input device with that id, "" when unknown */
	public static String getInputDeviceDescpritor(int deviceId) {
		InputDevice device = InputDevice.getDevice(deviceId);
		if (device == null)
			return "";
		return device.getDescriptor();
	}
}
