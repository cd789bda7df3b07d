package com.dormevex.common;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dormevex.johngbalite.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays the core's audio: an AudioTrack fed one frame of 16-bit stereo PCM at a time, from a byte
 * array or, with the low-latency preference, from a direct ByteBuffer the core writes into.
 */
public class EmuAudio {
	public static final int SAMPLE_RATE = 44100;
	/** Bytes of one frame's audio at 60 frames per second: 735 stereo 16-bit samples */
	public static final int BUFFER_LEN = SAMPLE_RATE / FrameSkipHelper.FPS * 4;
	/** Frames of audio the track holds */
	private static final int TRACK_FRAMES = 4;

	public static final int PREF_ENABLE = R.string.pref_key_audio_enable;
	public static final boolean DEF_ENABLE = true;

	/** Volume in percent */
	public static final int PREF_VOLUME = R.string.pref_key_audio_volume;
	public static final int DEF_VOLUME = 100;

	public static final int PREF_LOW_LATENCY = R.string.pref_key_audio_low_latency;
	public static final boolean DEF_LOW_LATENCY = false;

	private AudioTrack mTrack = null;
	private byte[] mBuffer = new byte[BUFFER_LEN];
	private ByteBuffer mNativeBuffer = ByteBuffer.allocateDirect(BUFFER_LEN)
			.order(ByteOrder.nativeOrder());
	private boolean mLowLatency = DEF_LOW_LATENCY;

	public EmuAudio(Context context) {
	}

	/** Opens the track when audio is enabled */
	public void init(Context context) {
		uninit();

		mLowLatency = EmuPreferences.getBoolean(context, PREF_LOW_LATENCY,
				DEF_LOW_LATENCY);
		if (!EmuPreferences.getBoolean(context, PREF_ENABLE, DEF_ENABLE))
			return;

		int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		try {
			mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize,
							BUFFER_LEN * TRACK_FRAMES), AudioTrack.MODE_STREAM);
			float volume = EmuPreferences.getInt(context, PREF_VOLUME,
					DEF_VOLUME) / 100.0f;
			mTrack.setVolume(volume);
			mTrack.play();
		} catch (Exception e) {
			mTrack = null;
		}
	}

	public void uninit() {
		if (mTrack != null) {
			try {
				mTrack.stop();
			} catch (Exception e) {
			}
			mTrack.release();
			mTrack = null;
		}
	}

	public void pause() {
		if (mTrack != null)
			mTrack.pause();
	}

	public void resume() {
		if (mTrack != null)
			mTrack.play();
	}

	/** Drops the audio not played yet */
	public void reset() {
		if (mTrack != null) {
			mTrack.pause();
			mTrack.flush();
			mTrack.play();
		}
	}

	/** Writes the buffer the core filled to the track */
	public void write() {
		if (mTrack == null)
			return;

		if (mLowLatency) {
			mNativeBuffer.clear();
			mTrack.write(mNativeBuffer, BUFFER_LEN, AudioTrack.WRITE_BLOCKING);
		} else {
			mTrack.write(mBuffer, 0, BUFFER_LEN);
		}
	}

	public boolean isAvailable() {
		return mTrack != null;
	}

	public boolean isAudioLowLatency() {
		return mLowLatency;
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	public ByteBuffer getNativeBuffer() {
		return mNativeBuffer;
	}

	public int getBufferLen() {
		return BUFFER_LEN;
	}

	/** Set default preferences */
	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, PREF_ENABLE, DEF_ENABLE);
		EmuPreferences.setDefInt(context, PREF_VOLUME, DEF_VOLUME);
		EmuPreferences.setDefBoolean(context, PREF_LOW_LATENCY,
				DEF_LOW_LATENCY);
	}
}
