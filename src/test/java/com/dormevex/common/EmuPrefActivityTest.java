/*
 * Tests EmuPrefActivity through Robolectric by tapping rows of its list view as a user would. Each
 * test then checks the stored preferences, dialogs, toasts and started activities that result.
 * setUp builds a fresh activity for each test. The click helper finds a preference's row and idles
 * the main looper after the tap, so posted work has run before the assertions.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmuPrefActivityTest {

	private EmuPrefActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
		// Lets work posted during setup finish before any test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("deprecation")
	private Preference pref(int keyId) {
		// Looks up a preference by its key string taken from resources.
		return activity.findPreference(activity.getString(keyId));
	}

	/** Taps the entry in the screen's list */
	private void click(int keyId) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter items are the Preference objects themselves, so an identity check finds
			// the row.
			if (list.getAdapter().getItem(i) == pref(keyId)) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails the test when the key is not a row of the activity's own list.
		throw new AssertionError("no entry " + activity.getString(keyId));
	}

	@Test
	public void opensWithItsEntries() {
		int[] keys = { R.string.pref_key_easy_settings, R.string.pref_key_input_gamepad_settings,
				R.string.pref_key_input_edit_layout_portrait, R.string.pref_key_input_edit_layout_landscape2,
				R.string.pref_key_input_auto_hide_vpad, R.string.pref_key_input_vpad_enable_ab,
				R.string.pref_key_graphics_frame_skip, R.string.pref_key_audio_volume,
				R.string.pref_key_other_fullscreen, R.string.pref_key_other_orientation,
				R.string.pref_key_other_auto_load_state, R.string.pref_key_other_enable_cheat, R.string.pref_key_about };
		for (int key : keys)
			assertNotNull(activity.getString(key), pref(key));
		assertTrue(pref(R.string.pref_key_other_fullscreen) instanceof CheckBoxPreference);
		// The frame-skip default is "-1", the automatic value that the parts test uses.
		assertEquals("-1", ((ListPreference) pref(R.string.pref_key_graphics_frame_skip)).getValue());
		assertTrue(activity.getListView().getAdapter().getCount() > 20);
	}

	@Test
	public void easySettingsAppliesAPresetAndToastsItsName() {
		click(R.string.pref_key_easy_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView presets = (ListView) shadowOf(dialog).getView();
		// The preset dialog lists three entries. Index 2 is the extreme power-save preset, as the
		// toast below confirms.
		assertEquals(3, presets.getAdapter().getCount());
		shadowOf(presets).performItemClick(2);

		// Each fallback differs from the value expected, so a key the preset left unwritten would
		// fail its check.
		assertEquals(-2, EmuPreferences.getInt(activity, R.string.pref_key_graphics_frame_skip, 0));
		assertFalse(EmuPreferences.getBoolean(activity, R.string.pref_key_input_vpad_animation, true));
		assertEquals(0, EmuPreferences.getInt(activity, R.string.pref_key_input_vpad_vibrate_length, -1));
		assertEquals(activity.getString(R.string.easy_settings_mode_name_extreme_powersave) + " applied",
				ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void fullscreenOffUnchecksAndDisablesNavBarAndClock() {
		CheckBoxPreference navBar = (CheckBoxPreference) pref(R.string.pref_key_other_hide_navbar);
		CheckBoxPreference clock = (CheckBoxPreference) pref(R.string.pref_key_other_clock_battery);
		// Fullscreen starts checked, so navBar and clock start checked and enabled.
		assertTrue(navBar.isChecked() && navBar.isEnabled() && clock.isChecked());

		// Unchecking fullscreen both unchecks and disables navBar and clock.
		click(R.string.pref_key_other_fullscreen);
		assertFalse(EmuPreferences.getBoolean(activity, R.string.pref_key_other_fullscreen, true));
		assertFalse(navBar.isChecked() || navBar.isEnabled() || clock.isChecked() || clock.isEnabled());

		// Checking it again only re-enables them. Whether they become checked again is not
		// checked.
		click(R.string.pref_key_other_fullscreen);
		assertTrue(navBar.isEnabled() && clock.isEnabled());
	}

	@Test
	public void gamepadAndAboutEntriesOpenTheirScreens() {
		click(R.string.pref_key_input_gamepad_settings);
		Intent gamepad = shadowOf(activity).getNextStartedActivity();
		assertEquals(GamePadDeviceActivity.class.getName(), gamepad.getComponent().getClassName());
		// Setting up the gamepad screen from the started intent shows that it can open with what
		// the entry passed.
		Robolectric.buildActivity(GamePadDeviceActivity.class, gamepad).setup();

		click(R.string.pref_key_about);
		Intent about = shadowOf(activity).getNextStartedActivity();
		AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		TextView version = screen.findViewById(R.id.textView_version);
		// The version line is the app name followed by " 1.0".
		assertEquals(activity.getString(R.string.app_name) + " 1.0", version.getText().toString());
	}

	@Test
	public void editLayoutEntriesOpenTheEditorInTheirOrientation() {
		// The orientations are the ActivityInfo constants: 1 is SCREEN_ORIENTATION_PORTRAIT and 0
		// is SCREEN_ORIENTATION_LANDSCAPE.
		int[][] entries = { { R.string.pref_key_input_edit_layout_portrait, 1 },
				{ R.string.pref_key_input_edit_layout_portrait2, 1 },
				{ R.string.pref_key_input_edit_layout_landscape, 0 },
				{ R.string.pref_key_input_edit_layout_landscape2, 0 } };
		for (int[] entry : entries) {
			click(entry[0]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(EditLayoutActivity.class.getName(), intent.getComponent().getClassName());
			EditLayoutActivity editor = Robolectric.buildActivity(EditLayoutActivity.class, intent).setup().get();
			assertEquals(entry[1], editor.getRequestedOrientation());
		}
	}
}
