package com.dormevex.common;

import android.app.Instrumentation;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * Sends a MENU key press to the app from a background thread, so that the options menu opens
 * where a PopupMenu is not available.
 */
public class MenuKeyEventSender extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		// sendKeyDownUpSync waits for the app's main thread, so it must not run on it.
		new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_MENU);
		return null;
	}
}
