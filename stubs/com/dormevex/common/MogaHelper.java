/*
 * Stand-in for the MOGA controller bridge (the MOGA Pivot service and its controller, a device
 * that is not here). Nothing ever connects, so the callback is never called.
 */
package com.dormevex.common;

import android.content.Context;

public class MogaHelper {

	/** What a connected MOGA controller would report; id is the controller, name its name. */
	public interface Callback {
		void onMogaKeyDown(int id, String name, int keyCode);

		void onMogaKeyUp(int id, String name, int keyCode);
	}

	public void init(Context context, Callback callback) {
	}

	public void uninit() {
	}

	/** (sic: the callers' spelling of onPause) */
	public void onPasue() {
	}

	public void onResume() {
	}
}
