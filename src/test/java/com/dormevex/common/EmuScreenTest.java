/*
 * Runs MainActivity end to end under Robolectric with EmuEngine's real calls. A game starts from a
 * Path intent and is given window focus, and the tests then wait on EmuEngine's frame counter
 * before checking the picture, save files or results. Losing focus is used to pause the game
 * before reading frame counts or handing results back, so the checks don't race the frame thread.
 * setUp grants storage permission, turns off RedirectDir and writes a ROM into a temporary folder.
 * tearDown destroys any live activity, closes the ROM and clears the engine's static flag, so no
 * state carries over between tests.
 */
package com.dormevex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.MainActivity;
import com.dormevex.johngbalite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * The emulator screen as the ROM list opens it. The core stand-in answers as an unlicensed copy;
 * the game's jobs are tested behind that check, with the stand-in set to licensed here alone.
 */
@RunWith(RobolectricTestRunner.class)
public class EmuScreenTest {

	// Colours of the core stand-in's cursor, which starts at the centre of the picture
	private static final int YELLOW = 0xFFFFFF00;
	/**
	 * The cursor colour while A is held.
	 */
	private static final int RED = 0xFFFF0000;
	/**
	 * The cursor colour after B is pressed.
	 */
	private static final int BLUE = 0xFF0000FF;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File rom;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Screenshots and saves are written to external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Written with commit, which is synchronous, so the value is stored before
		// SaveFileName.init on the next line runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("RedirectDir", false).commit();
		SaveFileName.init(RuntimeEnvironment.getApplication());
		rom = TestRoms.writeGba(tmp.newFolder("roms"), "Game.gba");
		// With the flag set, the game runs past its first frame without the notice that the last
		// tests wait for.
		ReflectionHelpers.setStaticField(EmuEngine.class, "sLicensed", true);
	}

	@After
	public void tearDown() {
		// Some tests destroy the activity themselves, and destroying it twice would fail.
		if (controller != null && !controller.get().isDestroyed())
			controller.pause().stop().destroy();
		EmuEngine.closeROM();
		ReflectionHelpers.setStaticField(EmuEngine.class, "sLicensed", false);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	/** Starts the game as the ROM list does, gives it focus and lets frames run */
	private MainActivity play(boolean autoLoad) throws Exception {
		// Path names the ROM to open. AutoLoad asks for the auto save to be loaded.
		MainActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("Path", rom.getPath()).putExtra("AutoLoad", autoLoad));
		activity.onWindowFocusChanged(true);
		waitFrames(3);
		return activity;
	}

	private static void waitFrames(int frames) throws InterruptedException {
		// The target is relative to the current count. After an auto save made at frame 500 and
		// three more frames, it waits for 503.
		long target = EmuEngine.getFrameCount() + frames;
		// Waits at most about 5 s (1000 x 5 ms) before the assertion fails with "frames run".
		for (int i = 0; i < 1000 && EmuEngine.getFrameCount() < target; i++)
			Thread.sleep(5);
		assertTrue("frames run", EmuEngine.getFrameCount() >= target);
	}

	private static int cursor(EmuActivity activity) {
		// (120, 80) is the centre of the 240 x 160 picture, where the cursor sits.
		return activity.mView.createScreenBitmap().getPixel(120, 80);
	}

	private static void touch(EmuActivity activity, int item, int action) {
		Rect rect = activity.mLayout.getItemRect(item);
		long now = SystemClock.uptimeMillis();
		// Touches the centre of the item's rectangle, in view coordinates taken from the layout.
		activity.mView.onTouchEvent(MotionEvent.obtain(now, now, action, rect.centerX(), rect.centerY(), 0));
	}

	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Saves a state of the stand-in core at the given frame as the ROM's auto save */
	private void writeAutoSave(int frames) {
		// Opens the ROM in the engine directly, with no activity. The saved state therefore holds
		// exactly this many input-free frames.
		assertTrue(EmuEngine.openROM(rom.getPath(), null));
		for (int i = 0; i < frames; i++)
			EmuEngine.doFrameDirect(0, null, null, 0);
		assertTrue(EmuEngine.saveState(SaveFileName.getAutoSaveStatePath(rom.getPath())));
		// Closes the ROM so that the activity opens it fresh.
		EmuEngine.closeROM();
	}

	/** The ROM list with this ROM in its saved list */
	private RomListActivity romList() {
		// Puts this ROM into the list's saved entries, so it is the row 0 that tapRom clicks.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("RomList_Search", true).putBoolean("RomList_Search6", true)
				.putString("RomList_Path0", rom.getPath()).commit();
		return Robolectric.buildActivity(RomListActivity.class).setup().get();
	}

	private static Intent tapRom(RomListActivity list) {
		shadowOf((ListView) list.findViewById(R.id.listView_rom)).performItemClick(0);
		// The list starts the game for a result. The returned intent is what the list would send.
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	@Test
	public void aTapOnARomStartsTheGameWhosePictureFollowsPadAndKeys() throws Exception {
		writeAutoSave(500);
		RomListActivity list = romList();
		Intent intent = tapRom(list);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The list asks for an auto load, and an auto save was written just above.
		assertTrue(intent.getBooleanExtra("AutoLoad", false));

		MainActivity activity = start(intent);
		// The auto save made at frame 500 is loaded before any focus is given.
		assertTrue(EmuEngine.getFrameCount() >= 500);
		activity.onWindowFocusChanged(true);
		waitFrames(3);
		assertEquals(YELLOW, cursor(activity));

		touch(activity, EmuVirtualPad.ITEM_A, MotionEvent.ACTION_DOWN);
		waitFrames(3);
		// Holding A on the virtual pad changes the cursor within three frames.
		assertEquals(RED, cursor(activity));
		touch(activity, EmuVirtualPad.ITEM_A, MotionEvent.ACTION_UP);

		activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
		waitFrames(3);
		// A hardware B key goes through onKeyDown and changes the cursor as well.
		assertEquals(BLUE, cursor(activity));
	}

	@Test
	public void aFileThatIsNotAGbaImageShowsTheOpenErrorAndGoesBack() throws Exception {
		// 300 zero bytes are not a GBA image, so opening the file fails.
		Files.write(rom.toPath(), new byte[300]);
		MainActivity activity = start(new Intent().putExtra("Path", rom.getPath()));
		assertEquals(activity.getString(R.string.msg_main_error_open_file), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void pausingWritesTheAutoSaveThatTheRomListShows() throws Exception {
		RomListActivity list = romList();
		ListView rows = list.findViewById(R.id.listView_rom);
		// Before the first play, the row has no last-played time.
		assertEquals(RomListActivity.INVALID_TIME, ((RomInfo.Item) rows.getItemAtPosition(0)).lastPlayed);
		Intent intent = tapRom(list);
		MainActivity activity = start(intent);
		activity.onWindowFocusChanged(true);
		waitFrames(3);
		// Losing focus writes the auto save state together with its picture.
		activity.onWindowFocusChanged(false);
		assertTrue(new File(SaveFileName.getAutoSaveStatePath(rom.getPath())).exists());
		assertTrue(new File(SaveFileName.getAutoSaveBitmapPath(rom.getPath())).exists());

		// Hands the game's result back to the list. The row's lastPlayedDay is then 0.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("Path", rom.getPath()));
		assertEquals(0, ((RomInfo.Item) rows.getItemAtPosition(0)).lastPlayedDay);
	}

	@Test
	public void stateSlotsSaveAndLoadWithUndoAndQuickKeys() throws Exception {
		MainActivity activity = play(false);
		// Save State opens the state list for a result, marked as a save and given the ROM path.
		menu(activity, R.id.menu_main_save_state);
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertTrue(list.getBooleanExtra("save", false));
		assertEquals(rom.getPath(), list.getStringExtra("path"));

		// Pausing first fixes the frame count that slot id 3 will hold.
		activity.onWindowFocusChanged(false);
		long saved = EmuEngine.getFrameCount();
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
				new Intent().putExtra("state_id", 3).putExtra("state_name", "Slot 4"));
		assertTrue(new File(SaveFileName.getSaveStatePath(rom.getPath(), 3)).exists());

		activity.onWindowFocusChanged(true);
		waitFrames(5);
		activity.onWindowFocusChanged(false);
		long before = EmuEngine.getFrameCount();
		menu(activity, R.id.menu_main_load_state);
		list = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
				new Intent().putExtra("state_id", 3).putExtra("state_name", "Slot 4"));
		// Loading slot id 3 brings the counter back to the saved frame.
		assertEquals(saved, EmuEngine.getFrameCount());
		// Undo returns to the frame that was running just before that load.
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
				new Intent().putExtra("state_id", StateListActivity.STATEID_UNDO).putExtra("state_name", "Undo"));
		assertEquals(before, EmuEngine.getFrameCount());

		// The quick keys save and load slot 1 (id 0), pausing the running game around it
		activity.mHandler.sendEmptyMessage(101);
		idle();
		assertTrue(new File(SaveFileName.getSaveStatePath(rom.getPath(), 0)).exists());
		waitFrames(30);
		long running = EmuEngine.getFrameCount();
		// Because slot 0 was saved at least 30 frames earlier, the quick load makes the counter go
		// back.
		activity.mHandler.sendEmptyMessage(102);
		idle();
		activity.onWindowFocusChanged(false);
		assertTrue(EmuEngine.getFrameCount() < running);
	}

	@Test
	public void screenshotsTakeTheNextFreeNumber() throws Exception {
		MainActivity activity = play(false);
		menu(activity, R.id.menu_main_screenshot);
		menu(activity, R.id.menu_main_screenshot);
		// Screenshots go to a "screenshot" folder under external storage. Each is named after the
		// ROM with the next unused number.
		File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
		assertTrue(new File(dir, "Game-1.png").length() > 0);
		assertTrue(new File(dir, "Game-2.png").length() > 0);
	}

	@Test
	public void speedDialogAndFastForwardKeyRememberTheLastSpeed() throws Exception {
		MainActivity activity = play(false);
		menu(activity, R.id.menu_main_fastforward);
		// Item 4 of the speed list gives 4.0, and the toast ends with that item's title.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals(4.0f, activity.mFrameSkipHelper.getSpeed(), 0);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(
				activity.getResources().getStringArray(R.array.title_array_speed)[4]));

		// Message 103 switches back to normal speed.
		activity.mHandler.sendEmptyMessage(103);
		idle();
		assertEquals(1.0f, activity.mFrameSkipHelper.getSpeed(), 0);
		controller.pause().stop().destroy();

		activity = play(false);
		// In a new activity, 103 brings back the 4.0 chosen before, so the last speed outlives the
		// activity.
		activity.mHandler.sendEmptyMessage(103);
		idle();
		assertEquals(4.0f, activity.mFrameSkipHelper.getSpeed(), 0);
	}

	@Test
	public void resetAsksThenRestartsAndTheControllerDialogSwitchesPadSettings() throws Exception {
		MainActivity activity = play(false);
		activity.onWindowFocusChanged(false);
		menu(activity, R.id.menu_main_reset);
		// The positive button confirms the reset, and the counter starts again at 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, EmuEngine.getFrameCount());

		menu(activity, R.id.menu_main_controller);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Each of the four items is clicked once. Afterwards mTurboKeyState is 3 and both flags
		// are on.
		for (int i = 0; i < 4; i++)
			shadowOf(dialog).clickOnItem(i);
		assertEquals(3, activity.mTurboKeyState);
		assertTrue(activity.mToggleLR);
		assertTrue(activity.mHideVPad);
	}

	@Test
	public void cheatsFromTheMenuApplyWhenTheGameResumes() throws Exception {
		MainActivity activity = play(false);
		menu(activity, R.id.menu_main_cheat);
		Intent cheats = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CheatListActivity.class.getName(), cheats.getComponent().getClassName());
		assertEquals(rom.getPath(), cheats.getStringExtra("path"));

		// The cheat file is written while the game is paused. Resuming hands its enabled codes to
		// the engine.
		controller.pause();
		EmuCheat cheat = new EmuCheat();
		cheat.init(rom.getPath(), false);
		cheat.add("Lives", "02000000\n00000009", true);
		cheat.saveFile();
		controller.resume();
		assertArrayEquals(new String[] { "02000000\n00000009" }, EmuEngine.getCheats());
	}

	@Test
	public void exitWithSaveKeepsTheNewAutoSaveAndWithoutPutsTheOldOneBack() throws Exception {
		writeAutoSave(500);
		File autoSave = new File(SaveFileName.getAutoSaveStatePath(rom.getPath()));
		byte[] started = Files.readAllBytes(autoSave.toPath());

		MainActivity activity = play(true);
		// 3660 frames at 60 per second is 61 s, which the exit dialog shows as "1:01".
		activity.mTotalFrames = 3660;
		menu(activity, R.id.menu_main_exit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" 1:01"));
		// The neutral button exits without saving, and the auto save file ends up with the bytes
		// it had before play.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertArrayEquals(started, Files.readAllBytes(autoSave.toPath()));
		controller.pause().stop().destroy();

		activity = play(true);
		waitFrames(5);
		menu(activity, R.id.menu_main_exit);
		// The positive button saves on exit. The result carries the ROM path back, the auto save
		// changes, and no previous auto save file is left.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		controller.pause().stop().destroy();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(rom.getPath(), shadowOf(activity).getResultIntent().getStringExtra("Path"));
		assertFalse(java.util.Arrays.equals(started, Files.readAllBytes(autoSave.toPath())));
		assertFalse(new File(SaveFileName.getPrevAutoSaveStatePath(rom.getPath())).exists());
	}

	@Test
	public void aGameRecreatedForARotationKeepsItsRomAndUndoState() throws Exception {
		MainActivity activity = play(false);
		activity.onWindowFocusChanged(false);
		// The undo state is written while the game is paused.
		activity.saveUndoState();
		File undo = new File(SaveFileName.getUndoSaveStatePath(activity, rom.getPath()));
		// After a recreate, the ROM is still open and the undo file is still on disk.
		controller.recreate();
		assertTrue(EmuEngine.isOpened());
		assertTrue(undo.exists());
	}

	/** Starts the game from the ROM list's tap, unlicensed, and answers the notice of its first frame */
	private MainActivity answerLicenceNotice(int button) throws Exception {
		MainActivity activity = start(tapRom(romList()));
		activity.onWindowFocusChanged(true);
		AlertDialog dialog = null;
		// Polls for up to about 5 s, idling the main looper each time so the dialog posted at the
		// first frame can show.
		for (int i = 0; i < 1000 && (dialog = ShadowAlertDialog.getLatestAlertDialog()) == null; i++) {
			Thread.sleep(5);
			idle();
		}
		assertEquals(activity.getString(R.string.msg_notice_free_version), shadowOf(dialog).getMessage().toString());
		// The notice shows while the counter is still 0.
		assertEquals(0, EmuEngine.getFrameCount());
		dialog.getButton(button).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		return activity;
	}

	@Test
	public void theUnlicensedCoreShowsTheNoticeAtTheFirstFrameAndEachAnswerClosesTheGame() throws Exception {
		ReflectionHelpers.setStaticField(EmuEngine.class, "sLicensed", false);
		answerLicenceNotice(DialogInterface.BUTTON_NEGATIVE);
		controller.pause().stop().destroy();
		// Clears the last dialog so that the next poll waits for the new one.
		ShadowAlertDialog.reset();

		MainActivity activity = answerLicenceNotice(DialogInterface.BUTTON_POSITIVE);
		// Answering yes opens a view intent for the app's store page, and the game closes either
		// way.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());
	}

	@Test
	public void liteVersionRestrictionInAirplaneMode() throws Exception {
		Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		// Airplane mode is on and there is no active network, and the game then refuses to start.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		MainActivity activity = start(new Intent().putExtra("Path", rom.getPath()));
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.msg_main_lite_restriction), ShadowToast.getTextOfLatestToast());
	}
}
