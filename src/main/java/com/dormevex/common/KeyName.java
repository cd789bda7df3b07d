package com.dormevex.common;

import android.content.Context;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.dormevex.johngbalite.R;

/**
 * Readable names of key codes, as the key map shows them.
 */
public class KeyName {

	private static final String PREFIX = "KEYCODE_";

	/**
	 * "BUTTON A" for KeyEvent.KEYCODE_BUTTON_A (the name of KeyEvent's constant), the number
	 * for a code KeyEvent doesn't name, title_gamepad_keycode_none for 0
	 */
	public static String getKeyName(Context context, int keyCode) {
		if (keyCode == 0)
			return context.getString(R.string.title_gamepad_keycode_none);
		for (Field field : KeyEvent.class.getFields()) {
			if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())
					&& field.getName().startsWith(PREFIX)) {
				try {
					if (field.getInt(null) == keyCode)
						return field.getName().substring(PREFIX.length()).replace('_', ' ');
				} catch (IllegalAccessException e) {
				}
			}
		}
		return String.valueOf(keyCode);
	}
}
