package com.dormevex.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormevex.johngbalite.R;

/**
 * Paces the emulation thread at 60 frames per second times the speed, and decides which frames
 * are drawn (by the frame skip preference) and which write audio. With the debug preference it
 * shows the frames drawn per second over the frame.
 */
public class FrameSkipHelper {
	/** Frames per second of the GBA at speed 1.0 */
	public static final int FPS = 60;
	private static final long FRAME_NANOS = 1000000000L / FPS;
	/** Further behind than this, pacing starts again from now instead of catching up */
	private static final int MAX_LATE_FRAMES = 10;
	/** Automatic frame skip draws at least one frame in this many */
	private static final int MAX_AUTO_SKIP = 8;

	/**
	 * Frame skip: n >= 0 draws one frame, then skips n; a negative value -n is automatic, drawing
	 * at most one frame in n and skipping more while the emulation is behind time.
	 */
	public static final int PREF_FRAME_SKIP = R.string.pref_key_graphics_frame_skip;
	public static final int DEF_FRAME_SKIP = -1;

	public static final int PREF_DEBUG = R.string.pref_key_other_debug;
	public static final boolean DEF_DEBUG = false;

	private FrameLayout mFrame = null;
	private EmuAudio mAudio = null;
	private TextView mDebugView = null;

	private int mFrameSkip = DEF_FRAME_SKIP;
	private float mSpeed = 1.0f;

	// Pacing
	private long mBaseTime = 0;
	private long mFrameCount = 0;

	// Decisions for the current frame
	private boolean mDrawFrame = true;
	private boolean mWriteAudio = true;
	private int mSkipped = 0;

	// Frames drawn per second (debug)
	private long mFpsTime = 0;
	private int mFpsCount = 0;

	public FrameSkipHelper(Context context, FrameLayout frame) {
		mFrame = frame;
	}

	public void init(Context context, EmuAudio audio) {
		mAudio = audio;
		mFrameSkip = EmuPreferences.getInt(context, PREF_FRAME_SKIP,
				DEF_FRAME_SKIP);

		if (EmuPreferences.getBoolean(context, PREF_DEBUG, DEF_DEBUG)) {
			mDebugView = new TextView(context);
			mDebugView.setTextColor(Color.YELLOW);
			mDebugView.setBackgroundColor(0x80000000);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			mFrame.addView(mDebugView, params);
		}

		reset();
	}

	public void uninit() {
		if (mDebugView != null) {
			mFrame.removeView(mDebugView);
			mDebugView = null;
		}
		mAudio = null;
	}

	/** Keeps the debug view over the views the layout change re-added */
	public void updateLayout() {
		if (mDebugView != null)
			mDebugView.bringToFront();
	}

	/** Pacing starts again from the next frame, which is drawn */
	public void reset() {
		mBaseTime = 0;
		mFrameCount = 0;
		mSkipped = 0;
		mDrawFrame = true;
		mWriteAudio = true;
		mFpsTime = 0;
		mFpsCount = 0;
	}

	public float getSpeed() {
		return mSpeed;
	}

	/** 0.25 to 16 times the normal speed */
	public void setSpeed(float speed) {
		mSpeed = speed;
		reset();
	}

	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public boolean shouldDrawFrame() {
		return mDrawFrame;
	}

	public boolean shouldWriteAudio() {
		return mWriteAudio && mAudio != null && mAudio.isAvailable();
	}

	/** Frames emulated for one frame of real time: above speed 1, one in this many draws and plays */
	private int getSpeedInterval() {
		return mSpeed > 1.0f ? (int) Math.ceil(mSpeed) : 1;
	}

	public void notifyStartFrame() {
		if (mBaseTime == 0) {
			mBaseTime = System.nanoTime();
			mFrameCount = 0;
		}
		// Audio goes out at real time: one frame's worth for each frame of real time
		mWriteAudio = (mFrameCount % getSpeedInterval()) == 0;
	}

	/**
	 * Waits until the frame's time has come, then decides whether the next frame is drawn.
	 * 
	 * @param result
	 *            What the core returned: bit 0 set when the frame was drawn
	 */
	public void notifyEndFrame(int result) {
		if ((result & 1) == 1)
			countDrawnFrame();

		mFrameCount++;
		long frameTime = (long) (FRAME_NANOS / mSpeed);
		long target = mBaseTime + mFrameCount * frameTime;
		long now = System.nanoTime();
		long late = now - target;
		if (late < 0) {
			sleepNanos(-late);
		} else if (late > MAX_LATE_FRAMES * frameTime) {
			mBaseTime = now;
			mFrameCount = 0;
		}

		// Decide the next frame
		int interval;
		boolean behind = false;
		if (mFrameSkip >= 0) {
			interval = (mFrameSkip + 1) * getSpeedInterval();
		} else {
			interval = -mFrameSkip * getSpeedInterval();
			behind = late > frameTime;
		}
		if (mSkipped + 1 >= interval && (!behind || mSkipped + 1 >= MAX_AUTO_SKIP)) {
			mDrawFrame = true;
			mSkipped = 0;
		} else {
			mDrawFrame = false;
			mSkipped++;
		}
	}

	private void sleepNanos(long nanos) {
		try {
			Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
		} catch (InterruptedException e) {
		}
	}

	private void countDrawnFrame() {
		if (mDebugView == null)
			return;

		long now = System.nanoTime();
		if (mFpsTime == 0)
			mFpsTime = now;
		mFpsCount++;
		if (now - mFpsTime >= 1000000000L) {
			final String text = mFpsCount + " fps x" + mSpeed;
			final TextView view = mDebugView;
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setText(text);
				}
			});
			mFpsTime = now;
			mFpsCount = 0;
		}
	}

	/** Set default preferences */
	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_FRAME_SKIP, DEF_FRAME_SKIP);
		EmuPreferences.setDefBoolean(context, PREF_DEBUG, DEF_DEBUG);
	}
}
