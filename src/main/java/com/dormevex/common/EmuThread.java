package com.dormevex.common;

/**
 * The emulation thread. It calls Callback.onEmuThreadStart, then Callback.emulateFrame until that
 * returns false or stop is asked, then Callback.onEmuThreadExit.
 */
public class EmuThread implements Runnable {
	/** What the thread runs; EmuActivity implements it */
	public interface Callback {
		/** Called first, on the emulation thread */
		void onEmuThreadStart();

		/** Called last, on the emulation thread */
		void onEmuThreadExit();

		/**
		 * Emulate a frame
		 * 
		 * @return Return false to kill this thread
		 */
		boolean emulateFrame();
	}

	private Callback mCallback = null;
	private Thread mThread = null;
	private volatile boolean mStopRequest = false;
	private volatile boolean mRunning = false;

	public EmuThread(Callback callback) {
		mCallback = callback;
	}

	/** Start the thread; does nothing when it is already started */
	public void start() {
		if (mThread != null)
			return;

		mStopRequest = false;
		mRunning = true;
		mThread = new Thread(this);
		mThread.start();
	}

	/** Ask the thread to stop after the current frame and wait for it to end */
	public void stop() {
		if (mThread == null)
			return;

		mStopRequest = true;
		while (mThread.isAlive()) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
		}
		mThread = null;
	}

	/** true from start until stop, even when emulateFrame has ended the thread */
	public boolean isStarted() {
		return mThread != null;
	}

	/** true while the thread runs frames; false from just before Callback.onEmuThreadExit */
	public boolean isAlive() {
		return mRunning;
	}

	@Override
	public void run() {
		mCallback.onEmuThreadStart();

		while (!mStopRequest) {
			if (!mCallback.emulateFrame())
				break;
		}

		mRunning = false;
		mCallback.onEmuThreadExit();
	}
}
