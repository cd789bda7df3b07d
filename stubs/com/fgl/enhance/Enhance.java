/*
 * Stand-in for the Enhance SDK, the wrapper that injects ad and analytics hooks into the app's
 * activities. No such service exists here: every lifecycle hook does nothing, no intent is
 * intercepted (so the caller starts it itself) and no broadcast is handled.
 */
package com.fgl.enhance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Enhance {

	private Enhance() {
	}

	public static void onActivityCreate(Activity activity, Bundle savedInstanceState) {
	}

	public static void onActivityStart(Activity activity) {
	}

	public static void onActivityResume(Activity activity) {
	}

	public static void onActivityPause(Activity activity) {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void onActivityDestroy(Activity activity) {
	}

	public static void onActivityBackPressed(Activity activity) {
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
	}

	/** @return always false: nothing is intercepted, so the caller goes on and starts the intent */
	public static boolean interceptIntent(Activity activity, Intent intent) {
		return false;
	}

	/** The "com.fgl.INVOKE" broadcast the callers hand over: nothing here receives it. */
	public static void emulateBroadcastReceive(Activity activity, Intent intent) {
	}
}
