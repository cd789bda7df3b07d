/*
 * Runs the launcher's screens under Robolectric and checks where each tap leads by reading the
 * Intents that the shadow activity recorded. findText finds a view by its exact label, and
 * nextStarted takes the next recorded launch, so each assertion uses up one started Intent in
 * click order. Storage access is granted on the application's shadow. That happens either before
 * the activity is built or in mid-test, and in the mid-test case the test then passes the grant
 * back through onRequestPermissionsResult itself.
 */
package com.GalleNor.BallUltimatess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevex.common.RomListActivity;
import com.dormevex.common.game;
import com.dormevex.common.loading_admobpub;
import com.dormevex.common.tipsactivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The launcher's screens: the tap screen, the menu screen and the interstitial screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Searches depth-first, parents before children, for the first TextView whose whole text
	 * equals text, and returns null when none does.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Removes and returns the next recorded start, so repeated calls follow the order of the
	 * clicks.
	 */
	private static String nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tapScreenAsksForStorageAndOnceGrantedATapOpensTheMenu() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ImageView tap = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(tap.getDrawable());
		// Building the activity alone has already asked for storage access.
		assertEquals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
		// Clears the launches made during setup, so the next check sees only what the tap starts.
		shadow.clearNextStartedActivities();
		tap.performClick();
		// Without the grant, the tap starts nothing.
		assertNull(shadow.getNextStartedActivity());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// Reuses the request code the activity sent, so the result answers that same request.
		activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
				new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		tap.performClick();
		assertEquals(game.class.getName(), nextStarted(activity));
	}

	@Test
	public void menuPlayOpensTheRomListTipsTheTipsAndTheLanguageButtonItsPage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		game activity = Robolectric.buildActivity(game.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// The labels end with a trailing space and findText compares whole texts, so "Play"
		// without the space would not match.
		findText(root, "Play ").performClick();
		assertEquals(RomListActivity.class.getName(), nextStarted(activity));
		findText(root, "Tips ").performClick();
		assertEquals(tipsactivity.class.getName(), nextStarted(activity));
		findText(root, activity.getString(com.dormevex.johngbalite.R.string.Select_your_language)).performClick();
		// The language button opens an https page through ACTION_VIEW rather than one of the app's
		// activities.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https", web.getData().getScheme());
	}

	@Test
	public void menuPlayAsksForStorageAgainAfterADenial() {
		game activity = Robolectric.buildActivity(game.class).setup().get();
		// With no grant and the rationale flag set, as after a denial, Play must ask again instead
		// of opening the list.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		findText(activity.getWindow().getDecorView(), "Play ").performClick();
		assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void interstitialScreenGoesOnToTheMenuWhenNoAdLoads() {
		loading_admobpub activity = Robolectric.buildActivity(loading_admobpub.class).setup().get();
		// Runs the queued main-thread work, which is where the screen moves on to the menu and
		// finishes when no ad has loaded.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(game.class.getName(), nextStarted(activity));
		assertTrue(activity.isFinishing());
	}
}
