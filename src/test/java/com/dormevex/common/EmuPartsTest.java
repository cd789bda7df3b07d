/*
 * Tests four emulator parts under Robolectric: the callback order of EmuThread and how stop
 * behaves, the draw and audio decisions of FrameSkipHelper and its real-time pacing, the way
 * EmuKeyPad maps keys through saved GamePadDevice settings, and how EmuService opens and closes a
 * ROM along with its notification. Each test writes its preferences before the init call that
 * should read them. The pacing checks use real sleeps and System.nanoTime, so they measure
 * wall-clock time.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.InputDeviceBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules of the emulator's parts: thread, frame pacing, keypad, service. */
@RunWith(RobolectricTestRunner.class)
public class EmuPartsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Records the callbacks, which run on the emulation thread, in a synchronized list that the
	 * test thread reads afterwards.
	 */
	private class Recorder implements EmuThread.Callback {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		final int frames;

		Recorder(int frames) {
			this.frames = frames;
		}

		public void onEmuThreadStart() {
			calls.add("start");
		}

		public void onEmuThreadExit() {
			calls.add("exit");
		}

		public boolean emulateFrame() {
			calls.add("frame");
			try { Thread.sleep(1); } catch (InterruptedException e) { }
			// The list already holds "start" and this frame. With frames = 3, the sizes after the
			// three frames are 2, 3 and 4, so the returns are true, true, false and exactly three
			// frames run before "exit".
			return calls.size() <= frames;
		}
	}

	@Test
	public void threadCallsStartFramesExitAndStopWaits() throws Exception {
		// emulateFrame returning false ends the thread; it stays started until stop
		Recorder ended = new Recorder(3);
		EmuThread thread = new EmuThread(ended);
		thread.start();
		// Polls for up to about one second (200 x 5 ms) while the thread ends on its own.
		for (int i = 0; i < 200 && thread.isAlive(); i++)
			Thread.sleep(5);
		assertEquals(List.of("start", "frame", "frame", "frame", "exit"), ended.calls);
		// The loop ended by itself, but isStarted stays true until stop is called.
		assertTrue(thread.isStarted());
		assertFalse(thread.isAlive());
		thread.stop();
		assertFalse(thread.isStarted());

		// stop asks an endless thread to end and returns once it has
		Recorder endless = new Recorder(Integer.MAX_VALUE);
		thread = new EmuThread(endless);
		thread.start();
		// A second start on a running thread must not begin another loop. The frequency check
		// below expects a single "start".
		thread.start();
		Thread.sleep(20);
		thread.stop();
		assertFalse(thread.isAlive());
		// Takes a snapshot copy, so the checks read a fixed list.
		List<String> calls = new ArrayList<String>(endless.calls);
		assertEquals("start", calls.get(0));
		assertEquals("exit", calls.get(calls.size() - 1));
		assertEquals(1, Collections.frequency(calls, "start"));
		assertTrue(calls.size() > 3);
	}

	/** Runs n frames; returns the draw decisions as a string of 1 and 0, then the audio ones */
	private String run(FrameSkipHelper helper, int n) {
		StringBuilder draw = new StringBuilder();
		StringBuilder audio = new StringBuilder();
		for (int i = 0; i < n; i++) {
			helper.notifyStartFrame();
			draw.append(helper.shouldDrawFrame() ? '1' : '0');
			audio.append(helper.shouldWriteAudio() ? '1' : '0');
			// Passes 1 for a drawn frame and 0 for a skipped one. The automatic-skip loop below
			// always passes 0.
			helper.notifyEndFrame(helper.shouldDrawFrame() ? 1 : 0);
		}
		return draw + " " + audio;
	}

	@Test
	public void frameSkipAndSpeedPaceTheFrames() {
		// Audio has to be available here, because once it is uninitialised the helper stops
		// writing audio, as the last check shows.
		EmuAudio audio = new EmuAudio(ctx);
		audio.init(ctx);
		assertTrue(audio.isAvailable());
		FrameSkipHelper helper = new FrameSkipHelper(ctx, new FrameLayout(ctx));

		// Fixed skip 2: one frame drawn, two skipped; audio every frame at speed 1
		EmuPreferences.setInt(ctx, R.string.pref_key_graphics_frame_skip, 2);
		helper.init(ctx, audio);
		long start = System.nanoTime();
		// Skip 2 repeats the draw pattern 1, 0, 0, so 12 frames form four cycles. Audio is still
		// written on each frame.
		assertEquals("100100100100 111111111111", run(helper, 12));
		// 12 frames at 60 per second take 200 ms
		assertTrue(System.nanoTime() - start >= 190_000_000L);

		// Speed 4, no skip: one frame in four is drawn and plays, 48 frames still take 200 ms
		EmuPreferences.setInt(ctx, R.string.pref_key_graphics_frame_skip, 0);
		helper.init(ctx, audio);
		helper.setSpeed(4.0f);
		start = System.nanoTime();
		// At speed 4, frames 0, 4 and 8 are both drawn and heard. The 48 frames in total equal 12
		// real frames at 60 per second, which is about 200 ms.
		assertEquals("100010001000 100010001000", run(helper, 12));
		run(helper, 36);
		long took = System.nanoTime() - start;
		assertTrue(took >= 190_000_000L && took < 1_000_000_000L);

		// Automatic: every frame is drawn on time; more than a frame behind it draws one in 8
		EmuPreferences.setInt(ctx, R.string.pref_key_graphics_frame_skip, -1);
		helper.init(ctx, audio);
		helper.setSpeed(1.0f);
		// Only the draw half of the result is checked. With no delay, each of the first six frames
		// is drawn.
		assertEquals("111111", run(helper, 6).substring(0, 6));
		StringBuilder draws = new StringBuilder();
		for (int i = 0; i < 17; i++) {
			helper.notifyStartFrame();
			draws.append(helper.shouldDrawFrame() ? '1' : '0');
			// Each frame sleeps 50 ms, about three frame periods, so the helper is behind from the
			// start. Over 17 frames it draws frames 0, 8 and 16.
			helper.sleep(50);
			helper.notifyEndFrame(0);
		}
		assertEquals("10000000100000001", draws.toString());

		// Without audio no frame writes audio
		audio.uninit();
		// reset after uninit makes the next frame check the audio again, and this time audio is
		// not available.
		helper.reset();
		helper.notifyStartFrame();
		assertFalse(helper.shouldWriteAudio());
	}

	private KeyEvent key(int action, int code, int deviceId) {
		return new KeyEvent(0, 0, action, code, 0, 0, deviceId, 0);
	}

	@Test
	public void keypadMapsGamepadKeysToGbaBitsAndFunctions() {
		InputManager im = ctx.getSystemService(InputManager.class);
		// Registers input device 5 with the name and descriptor that the saved GamePadDevice
		// carries, so the keypad can match the two.
		shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(5)
				.setName("Pad One").setDescriptor("desc-1").build());
		GamePadDevice device = new GamePadDevice(ctx);
		device.setName("Mine");
		device.setDeviceName("Pad One");
		device.setDescriptor("desc-1");
		// Remaps A to BUTTON_X, turbo B to BUTTON_Y and the quick-save function to BUTTON_L2.
		// BUTTON_A is left out of this device's map.
		for (GamePadDevice.Button b : device.getButtons()) {
			if (b.resId == R.string.title_gamepad_button_a)
				b.keyCode = KeyEvent.KEYCODE_BUTTON_X;
			if (b.resId == R.string.title_gamepad_button_turbob)
				b.keyCode = KeyEvent.KEYCODE_BUTTON_Y;
			if (b.resId == R.string.title_gamepad_function_quicksave)
				b.keyCode = KeyEvent.KEYCODE_BUTTON_L2;
		}
		// The settings are saved before pad.init. The keypad picks up a later change only after it
		// is initialised again, as the disabled-pad check shows.
		device.savePreferences(ctx);

		List<Integer> messages = new ArrayList<Integer>();
		// Collects only msg.what of each message that the keypad posts to the main looper.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
		EmuKeyPad pad = new EmuKeyPad(ctx, handler);
		pad.init(ctx);

		// A mapped key gives its GBA bit; the first one asks to hide the virtual pad
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 5)));
		assertEquals(EmuKeyPad.KEY_A, pad.getKeyState());
		// A key the device's map lacks is not the pad's; unknown devices get the usual keys
		assertFalse(pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 5)));
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 9)));
		assertFalse(pad.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 9)));
		assertEquals(EmuKeyPad.KEY_A | EmuKeyPad.KEY_UP, pad.getKeyState());
		assertTrue(pad.onKeyUp(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, 5)));
		assertEquals(EmuKeyPad.KEY_UP, pad.getKeyState());
		pad.reset();
		assertEquals(0, pad.getKeyState());

		// Turbo B pulses; setTurbo makes a held key pulse too
		pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_Y, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y, 5));
		pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 5));
		pad.setTurbo(EmuKeyPad.KEY_A);
		// Two reads in a row must split A and B between them: together they hold both bits, and
		// they never share one.
		int first = pad.getKeyState();
		int second = pad.getKeyState();
		assertEquals(EmuKeyPad.KEY_A | EmuKeyPad.KEY_B, first | second);
		assertEquals(0, first & second);
		pad.setTurbo(0);
		pad.reset();

		// A function key sends its message and no key
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_L2, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2, 5)));
		assertEquals(0, pad.getKeyState());
		// Runs the queued messages so that the list holds all of them.
		shadowOf(Looper.getMainLooper()).idle();
		// 200 comes from the first mapped key press above, which asked to hide the virtual pad.
		// 101 comes from the quick-save key.
		assertEquals(List.of(200, 101), messages);

		// A disabled gamepad is left out: its device gets the usual keys only
		device.setEnable(false);
		device.savePreferences(ctx);
		// Initialising the pad again reads the disabled flag. From then on, device 5 is treated
		// like any unknown device.
		pad.init(ctx);
		assertFalse(pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_X, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 5)));
		assertTrue(pad.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 5)));
		assertEquals(EmuKeyPad.KEY_A, pad.getKeyState());
	}

	@Test
	public void serviceOpensAndClosesRomWithItsNotification() throws Exception {
		File dir = ctx.getExternalFilesDir(null);
		// Writes a small GBA image into the app's external files folder, which also serves as the
		// save directory passed to openROM.
		File rom = TestRoms.writeGba(dir, "game.gba");
		Application app = (Application) ctx;
		assertTrue(EmuService.openROM(ctx, rom.getPath(), dir.getPath()));
		assertEquals("game", EmuEngine.getROMName());
		// openROM both opens the engine and starts the service. The started intent is reused below
		// to build the service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(EmuService.class.getName(), started.getComponent().getClassName());

		EmuService.createNotificationChannel(ctx);
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		assertNotNull(nm.getNotificationChannel("emulation"));
		// Runs create and one start command, which post the notification checked next.
		ServiceController<EmuService> service = Robolectric.buildService(EmuService.class, started).create().startCommand(0, 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(ctx.getString(R.string.msg_notify_title), shadowOf(n).getContentTitle());
		assertEquals(ctx.getString(R.string.msg_notify_running), shadowOf(n).getContentText());

		// closeROM closes the engine and asks the service to stop. Destroying the service then
		// removes the notification.
		EmuService.closeROM(ctx);
		assertFalse(EmuEngine.isOpened());
		assertEquals(EmuService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
