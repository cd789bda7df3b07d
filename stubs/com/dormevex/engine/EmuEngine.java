/*
 * Stand-in for the app's native GBA emulation core (a JNI library that is not here). It runs no
 * GBA code: it opens and checks a ROM image, keeps a frame counter, the key state, a cursor the
 * d-pad moves and the save RAM, and draws a picture made from the ROM bytes, the counter, the
 * keys, the save RAM and the cheats, so that keys, states and cheats visibly change the screen.
 * It answers as an unlicensed copy: with a ROM open, every frame returns -100 (no valid licence)
 * and does nothing else; no key, setting, date or call of the app's code makes it licensed.
 *
 * ROM: a .gba file, or the first .gba entry of a .zip (java.util.zip; encrypted zips are
 * refused). An image is a GBA image when it has at least 0xC0 bytes, the fixed byte 0x96 at 0xB2
 * and at most 32 MB. Name = the opened file's name without extension; title = the 12-byte header
 * title at 0xA0.
 *
 * Texture buffer: 240x160 pixels, row-major, no padding, each pixel one RGB565 value (red in bits
 * 15-11, green 10-5, blue 4-0) written with ByteBuffer.putShort at byte offset (y * 240 + x) * 2,
 * so in the buffer's own byte order; the buffer's position and limit are left as they are. It
 * needs at least TEX_BUF_SIZE (76800) bytes. A buffer in ByteOrder.nativeOrder() can be copied
 * straight into an RGB_565 Bitmap with copyPixelsFromBuffer on a device.
 *
 * Audio: 16-bit signed little-endian PCM, interleaved stereo (a 44100 Hz rate is assumed for the
 * pitch): silence, or a square tone while A or B is held; audioBufLen bytes are written (at most
 * the buffer's size) and bit 2 is returned; with no buffer or a length of 0 audio is skipped.
 *
 * Save RAM (32 KB, or the size of an existing save file up to 128 KB) is loaded at openROM from
 * <saveDir>/<name>.sav, or <ROM's folder>/<name>.sav when saveDir is null; each new press of A
 * adds one to the little-endian counter in its first 4 bytes (shown as 16 green bits at the top
 * left). flushSaveRAM writes it back when it changed; closeROM flushes it too.
 *
 * Every method is static and synchronized on the class, so the emulation thread and the UI thread
 * can call them in any order.
 */
package com.dormevex.engine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EmuEngine {
	// Screen and texture buffer
	private static final int SCREEN_WIDTH = 240;
	private static final int SCREEN_HEIGHT = 160;
	private static final int TEX_BUF_SIZE = SCREEN_WIDTH * SCREEN_HEIGHT * 2;

	// Result bits of doFrameDirect / doFrameDirect2; negative values are errors
	private static final int RESULT_FRAME_DRAWN = 1;
	private static final int RESULT_AUDIO_WRITTEN = 2;
	private static final int RESULT_ERROR = -1;
	private static final int RESULT_NO_LICENSE = -100;

	// GBA key bits (A 1, B 2, Select 4, Start 8, Right 16, Left 32, Up 64, Down 128, R 256, L 512)
	private static final int KEY_A = 1;
	private static final int KEY_B = 2;
	private static final int KEY_RIGHT = 16;
	private static final int KEY_LEFT = 32;
	private static final int KEY_UP = 64;
	private static final int KEY_DOWN = 128;
	private static final int KEY_MASK = 0x3FF;

	// ROM image
	private static final int HEADER_SIZE = 0xC0;
	private static final int HEADER_TITLE = 0xA0;
	private static final int HEADER_FIXED = 0xB2;
	private static final int MAX_ROM_SIZE = 32 * 1024 * 1024;

	// Save RAM and state file
	private static final int SAVE_RAM_SIZE = 0x8000;
	private static final int MAX_SAVE_RAM_SIZE = 0x20000;
	private static final int STATE_MAGIC = 0x47424153; // "GBAS"
	private static final int STATE_VERSION = 1;

	// Cursor
	private static final int CURSOR_SIZE = 12;
	private static final int CURSOR_TOP = 8;
	private static final int CURSOR_BOTTOM = 146;

	// Colours (RGB565)
	private static final short WHITE = (short) 0xFFFF;
	private static final short DARK_GREY = (short) 0x2104;
	private static final short GREEN = (short) 0x07E0;
	private static final short RED = (short) 0xF800;
	private static final short BLUE = (short) 0x001F;
	private static final short YELLOW = (short) 0xFFE0;
	private static final short MAGENTA = (short) 0xF81F;
	private static final short BLACK = 0;

	// Opened ROM
	private static boolean sOpened = false;
	private static boolean sLicensed = false;
	private static String sPath = null;
	private static String sName = null;
	private static String sTitle = null;
	private static byte[] sRom = null;

	// Emulation state
	private static long sFrame = 0;
	private static int sKeys = 0;
	private static int sCursorX = 0;
	private static int sCursorY = 0;
	private static int sAudioPhase = 0;

	// Save RAM
	private static String sSavePath = null;
	private static byte[] sSaveRam = null;
	private static boolean sSaveRamDirty = false;

	// Cheats
	private static String[] sCheats = new String[0];
	private static int sCheatMix = 0;

	private static final short[] sPixels = new short[SCREEN_WIDTH * SCREEN_HEIGHT];

	private EmuEngine() {
	}

	/** Loads the native library: nothing to load here. */
	public static void loadLib(Context context) {
	}

	/** Binds the core to the calling emulation thread: nothing to bind here. */
	public static void setEmulationThread() {
	}

	/**
	 * Opens a ROM (closing an open one first). saveDir is the folder of the save RAM file, or
	 * null for the ROM's own folder.
	 * 
	 * @return false when the file can't be read or is not a GBA image (the engine stays closed)
	 */
	public static synchronized boolean openROM(String path, String saveDir) {
		if (sOpened)
			closeROM();

		byte[] rom = readImage(path);
		if (rom == null)
			return false;

		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);

		sRom = rom;
		sPath = path;
		sName = name;
		sTitle = new String(rom, HEADER_TITLE, 12, StandardCharsets.ISO_8859_1)
				.replace('\0', ' ').trim();
		sSavePath = new File(saveDir != null ? saveDir : file.getParent(), name + ".sav").getPath();
		sSaveRam = readSaveRam(sSavePath);
		sSaveRamDirty = false;
		sCheats = new String[0];
		sCheatMix = 0;
		sOpened = true;
		reset();
		return true;
	}

	/** Flushes the save RAM and closes the ROM; the cheats go with it. */
	public static synchronized void closeROM() {
		if (!sOpened)
			return;
		flushSaveRAM();
		sOpened = false;
		sRom = null;
		sPath = null;
		sName = null;
		sTitle = null;
		sSavePath = null;
		sSaveRam = null;
		sSaveRamDirty = false;
		sCheats = new String[0];
		sCheatMix = 0;
	}

	public static synchronized boolean isOpened() {
		return sOpened;
	}

	/** @return the path given to openROM, or "" when closed */
	public static synchronized String getROMFullPath() {
		return sPath != null ? sPath : "";
	}

	/** @return the opened file's name without extension, or null when closed */
	public static synchronized String getROMName() {
		return sName;
	}

	/** @return the frames emulated since open, reset or the loaded state's count */
	public static synchronized long getFrameCount() {
		return sFrame;
	}

	/**
	 * @return the size in bytes of the GBA image at path (the .gba inside a .zip), -1 when it
	 *         can't be read or is not a GBA image
	 */
	public static long getROMSize(String path) {
		byte[] rom = readImage(path);
		return rom == null ? -1 : rom.length;
	}

	/** Restarts the game: frame counter 0, no keys, cursor centred. Save RAM and cheats stay. */
	public static synchronized void reset() {
		sFrame = 0;
		sKeys = 0;
		sCursorX = (SCREEN_WIDTH - CURSOR_SIZE) / 2;
		sCursorY = (SCREEN_HEIGHT - CURSOR_SIZE) / 2;
		sAudioPhase = 0;
	}

	/** Emulates a frame; audio goes to a byte array. See doFrame for the arguments and result. */
	public static int doFrameDirect(int keyState, ByteBuffer texBuf, byte[] audioBuf,
			int audioBufLen) {
		return doFrame(keyState, texBuf, audioBuf, null, audioBufLen);
	}

	/** Emulates a frame; audio goes to a (direct) ByteBuffer. See doFrame. */
	public static int doFrameDirect2(int keyState, ByteBuffer texBuf, ByteBuffer audioBuf,
			int audioBufLen) {
		return doFrame(keyState, texBuf, null, audioBuf, audioBufLen);
	}

	/**
	 * Advances one frame with the given GBA key bits. texBuf null skips drawing; an audio length
	 * of 0 (or no buffer) skips audio.
	 * 
	 * @return bit 1 = frame drawn, bit 2 = audio written; -1 when no ROM is open or texBuf is
	 *         smaller than TEX_BUF_SIZE; -100 (no valid licence) for every frame of an open ROM
	 */
	private static synchronized int doFrame(int keyState, ByteBuffer texBuf, byte[] audioArray,
			ByteBuffer audioBuffer, int audioLen) {
		if (!sOpened)
			return RESULT_ERROR;
		if (!sLicensed)
			return RESULT_NO_LICENSE;
		if (texBuf != null && texBuf.capacity() < TEX_BUF_SIZE)
			return RESULT_ERROR;

		step(keyState & KEY_MASK);

		int ret = 0;
		if (texBuf != null) {
			render(texBuf);
			ret |= RESULT_FRAME_DRAWN;
		}
		if (audioLen > 0 && (audioArray != null || audioBuffer != null)) {
			writeAudio(audioArray, audioBuffer, audioLen);
			ret |= RESULT_AUDIO_WRITTEN;
		}
		return ret;
	}

	/** Writes the save RAM to its file if it changed. @return false when it can't be written */
	public static synchronized boolean flushSaveRAM() {
		if (!sOpened)
			return false;
		if (!sSaveRamDirty)
			return true;
		try {
			writeFile(sSavePath, sSaveRam);
		} catch (IOException e) {
			return false;
		}
		sSaveRamDirty = false;
		return true;
	}

	/**
	 * Writes the frame counter, keys, cursor and save RAM to fileName (its folder is made if
	 * missing). @return false when no ROM is open or the file can't be written
	 */
	public static synchronized boolean saveState(String fileName) {
		if (!sOpened || fileName == null)
			return false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(STATE_MAGIC);
			out.writeInt(STATE_VERSION);
			out.writeUTF(sTitle);
			out.writeInt(sRom.length);
			out.writeLong(sFrame);
			out.writeInt(sKeys);
			out.writeInt(sCursorX);
			out.writeInt(sCursorY);
			out.writeInt(sSaveRam.length);
			out.write(sSaveRam);
			out.flush();
			writeFile(fileName, bytes.toByteArray());
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads a state written by saveState back (save RAM included, to be flushed). @return false
	 * when no ROM is open, the file is missing or broken, or it belongs to another ROM (header
	 * title and size differ); the state is then unchanged
	 */
	public static synchronized boolean loadState(String fileName) {
		if (!sOpened || fileName == null)
			return false;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(fileName));
			if (in.readInt() != STATE_MAGIC || in.readInt() != STATE_VERSION)
				return false;
			if (!in.readUTF().equals(sTitle) || in.readInt() != sRom.length)
				return false;
			long frame = in.readLong();
			int keys = in.readInt();
			int cursorX = in.readInt();
			int cursorY = in.readInt();
			int saveRamLen = in.readInt();
			if (frame < 0 || saveRamLen < 4 || saveRamLen > MAX_SAVE_RAM_SIZE)
				return false;
			byte[] saveRam = new byte[saveRamLen];
			in.readFully(saveRam);

			sFrame = frame;
			sKeys = keys & KEY_MASK;
			sCursorX = clamp(cursorX, 0, SCREEN_WIDTH - CURSOR_SIZE);
			sCursorY = clamp(cursorY, CURSOR_TOP, CURSOR_BOTTOM - CURSOR_SIZE);
			sSaveRam = saveRam;
			sSaveRamDirty = true;
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
		}
	}

	/**
	 * Sets the cheat codes applied to the game (as EmuCheat hands the enabled ones over: each a
	 * code of one or more lines of hex); null or an empty array clears them. The stand-in only
	 * holds them: they tint the picture and show as a magenta bar (8 pixels per code) at the top.
	 */
	public static synchronized void setCheats(String[] codes) {
		ArrayList<String> list = new ArrayList<String>();
		int mix = 0;
		if (codes != null) {
			for (String code : codes) {
				if (code == null || code.trim().isEmpty())
					continue;
				list.add(code.trim());
				mix = mix * 31 + code.replaceAll("\\s", "").toUpperCase().hashCode();
			}
		}
		sCheats = list.toArray(new String[list.size()]);
		sCheatMix = list.isEmpty() ? 0 : ((mix ^ (mix >>> 8) ^ (mix >>> 16)) & 0xFF) | 0x41;
	}

	/** Removes every cheat code. */
	public static synchronized void clearCheats() {
		setCheats(null);
	}

	/** @return a copy of the cheat codes held */
	public static synchronized String[] getCheats() {
		return sCheats.clone();
	}

	// Emulation

	private static void step(int keys) {
		int pressed = keys & ~sKeys;
		if ((pressed & KEY_A) != 0) {
			int count = readCounter() + 1;
			for (int i = 0; i < 4; i++)
				sSaveRam[i] = (byte) (count >>> (8 * i));
			sSaveRamDirty = true;
		}
		if ((keys & KEY_LEFT) != 0)
			sCursorX--;
		if ((keys & KEY_RIGHT) != 0)
			sCursorX++;
		if ((keys & KEY_UP) != 0)
			sCursorY--;
		if ((keys & KEY_DOWN) != 0)
			sCursorY++;
		sCursorX = clamp(sCursorX, 0, SCREEN_WIDTH - CURSOR_SIZE);
		sCursorY = clamp(sCursorY, CURSOR_TOP, CURSOR_BOTTOM - CURSOR_SIZE);
		sKeys = keys;
		sFrame++;
	}

	private static int readCounter() {
		return (sSaveRam[0] & 0xFF) | (sSaveRam[1] & 0xFF) << 8 | (sSaveRam[2] & 0xFF) << 16
				| (sSaveRam[3] & 0xFF) << 24;
	}

	/**
	 * Background: the ROM bytes, 240 a row, scrolling up one row a frame, each byte an RGB332
	 * colour (dimmed, XORed with the cheat tint). Over it: the save RAM counter's 16 low bits
	 * (top left), the cheat bar (top), the cursor (red with A, blue with B, else yellow) and a
	 * box per key lit while held (bottom row, A B Select Start Right Left Up Down R L).
	 */
	private static void render(ByteBuffer texBuf) {
		short[] px = sPixels;
		byte[] rom = sRom;
		int size = rom.length;
		int scroll = (int) (sFrame % SCREEN_HEIGHT);
		for (int y = 0; y < SCREEN_HEIGHT; y++) {
			int row = ((y + scroll) % SCREEN_HEIGHT) * SCREEN_WIDTH;
			for (int x = 0; x < SCREEN_WIDTH; x++) {
				int b = (rom[(row + x) % size] & 0xFF) ^ sCheatMix;
				px[y * SCREEN_WIDTH + x] = (short) ((((b >> 5) & 7) << 12) | (((b >> 2) & 7) << 7)
						| ((b & 3) << 2));
			}
		}

		int counter = readCounter();
		for (int i = 0; i < 16; i++)
			fill(2 + i * 6, 1, 4, 4, ((counter >>> (15 - i)) & 1) != 0 ? GREEN : BLACK);
		for (int i = 0; i < sCheats.length && i < 12; i++)
			fill(100 + i * 10, 1, 8, 4, MAGENTA);

		short cursor = (sKeys & KEY_A) != 0 ? RED : (sKeys & KEY_B) != 0 ? BLUE : YELLOW;
		fill(sCursorX, sCursorY, CURSOR_SIZE, CURSOR_SIZE, cursor);

		for (int i = 0; i < 10; i++)
			fill(5 + i * 23, 150, 20, 8, (sKeys & (1 << i)) != 0 ? WHITE : DARK_GREY);

		ByteBuffer out = texBuf.duplicate().order(texBuf.order());
		out.clear();
		out.asShortBuffer().put(px);
	}

	private static void fill(int left, int top, int w, int h, short color) {
		for (int y = top; y < top + h; y++)
			for (int x = left; x < left + w; x++)
				sPixels[y * SCREEN_WIDTH + x] = color;
	}

	private static void writeAudio(byte[] array, ByteBuffer buffer, int len) {
		len = Math.min(len, array != null ? array.length : buffer.capacity());
		int halfPeriod = 0;
		if ((sKeys & KEY_A) != 0)
			halfPeriod = 44100 / (2 * 440);
		else if ((sKeys & KEY_B) != 0)
			halfPeriod = 44100 / (2 * 330);
		for (int i = 0; i < len; i++) {
			int sample = 0;
			if (halfPeriod > 0)
				sample = ((sAudioPhase + i / 4) / halfPeriod) % 2 == 0 ? 2000 : -2000;
			byte b = (i & 1) == 0 ? (byte) sample : (byte) (sample >> 8);
			if (array != null)
				array[i] = b;
			else
				buffer.put(i, b);
		}
		sAudioPhase = (sAudioPhase + len / 4) % 44100;
	}

	// Files

	private static byte[] readImage(String path) {
		if (path == null)
			return null;
		File file = new File(path);
		if (!file.isFile())
			return null;
		byte[] rom = null;
		try {
			if (path.toLowerCase().endsWith(".zip")) {
				ZipFile zip = new ZipFile(file);
				try {
					Enumeration<? extends ZipEntry> entries = zip.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".gba")) {
							InputStream in = zip.getInputStream(entry);
							try {
								rom = readAll(in, MAX_ROM_SIZE);
							} finally {
								close(in);
							}
							break;
						}
					}
				} finally {
					zip.close();
				}
			} else if (file.length() <= MAX_ROM_SIZE) {
				InputStream in = new FileInputStream(file);
				try {
					rom = readAll(in, MAX_ROM_SIZE);
				} finally {
					close(in);
				}
			}
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
		if (rom == null || rom.length < HEADER_SIZE || (rom[HEADER_FIXED] & 0xFF) != 0x96)
			return null;
		return rom;
	}

	/** @return the stream's bytes, or null when there are more than max */
	private static byte[] readAll(InputStream in, int max) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			if (out.size() > max)
				return null;
		}
		return out.toByteArray();
	}

	private static byte[] readSaveRam(String path) {
		File file = new File(path);
		long len = file.length();
		if (file.isFile() && len > 0 && len <= MAX_SAVE_RAM_SIZE) {
			byte[] ram = new byte[(int) len];
			DataInputStream in = null;
			try {
				in = new DataInputStream(new FileInputStream(file));
				in.readFully(ram);
				if (ram.length >= 4)
					return ram;
			} catch (IOException e) {
			} finally {
				close(in);
			}
		}
		return new byte[SAVE_RAM_SIZE];
	}

	private static void writeFile(String path, byte[] data) throws IOException {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.isDirectory())
			dir.mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
