package com.dormevex.common;

import android.content.Context;
import android.view.KeyEvent;

import com.dormevex.johngbalite.R;

/**
 * Readable names of key codes, as the key map shows them.
 */
public class KeyName {

	/** "BUTTON A" for KEYCODE_BUTTON_A; title_gamepad_keycode_none for 0 */
	public static String getKeyName(Context context, int keyCode) {
		if (keyCode == 0)
			return context.getString(R.string.title_gamepad_keycode_none);
		String name = KeyEvent.keyCodeToString(keyCode);
		if (name.startsWith("KEYCODE_"))
			name = name.substring("KEYCODE_".length());
		return name.replace('_', ' ');
	}
}
