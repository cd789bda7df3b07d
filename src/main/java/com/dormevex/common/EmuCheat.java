package com.dormevex.common;

import com.dormevex.engine.EmuEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The cheat codes of one ROM, kept in its cheat file and, when asked, applied to the emulation
 * core. The file is plain UTF-8 text: each cheat is a line "[x] name" (enabled) or "[ ] name"
 * (disabled), followed by the lines of its code.
 * A code is one or more pairs of lines of hex digits: an 8-digit address and an 8-digit
 * (GameShark / Action Replay) or 4-digit (CodeBreaker) value.
 */
public class EmuCheat {
	private static final String MARK_ENABLED = "[x] ";
	private static final String MARK_DISABLED = "[ ] ";

	/** One cheat; the list shows its name. */
	public static class CheatCode {
		public String name;
		public String code;
		public boolean enabled;

		CheatCode(String name, String code, boolean enabled) {
			this.name = name;
			this.code = code;
			this.enabled = enabled;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private String mFilePath = null;
	private final ArrayList<CheatCode> mList = new ArrayList<CheatCode>();

	/** Loads the cheats of the ROM; with apply the enabled codes go to the core. */
	public void init(String romPath, boolean apply) {
		mFilePath = SaveFileName.getCheatFilePath(romPath);
		mList.clear();
		loadFile();
		if (apply) {
			ArrayList<String> codes = new ArrayList<String>();
			for (CheatCode cc : mList) {
				if (cc.enabled) codes.add(cc.code);
			}
			EmuEngine.setCheats(codes.toArray(new String[codes.size()]));
		}
	}

	/** Forgets the cheats; with unapply the core drops the codes it holds. */
	public void uninit(boolean unapply) {
		if (unapply) {
			EmuEngine.clearCheats();
		}
		mList.clear();
		mFilePath = null;
	}

	public int getCount() {
		return mList.size();
	}

	public CheatCode getCheatCode(int position) {
		return mList.get(position);
	}

	/** Appends a cheat. @return false (nothing added) when the code is not valid */
	public boolean add(String name, String code, boolean enabled) {
		if (!isValidCheatCode(code)) return false;
		mList.add(new CheatCode(name, code, enabled));
		return true;
	}

	public void remove(int position) {
		mList.remove(position);
	}

	/** Writes the cheats to the ROM's cheat file; with none left the file is deleted. */
	public void saveFile() {
		File file = new File(mFilePath);
		if (mList.isEmpty()) {
			file.delete();
			return;
		}
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
			try {
				for (CheatCode cc : mList) {
					out.write((cc.enabled ? MARK_ENABLED : MARK_DISABLED) + cc.name + "\n");
					out.write(cc.code + "\n");
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
	}

	private void loadFile() {
		File file = new File(mFilePath);
		if (!file.exists()) return;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
			try {
				CheatCode cc = null;
				String line;
				while ((line = in.readLine()) != null) {
					if (line.startsWith(MARK_ENABLED) || line.startsWith(MARK_DISABLED)) {
						cc = new CheatCode(line.substring(MARK_ENABLED.length()), "", line.startsWith(MARK_ENABLED));
						mList.add(cc);
					} else if (cc != null && line.trim().length() != 0) {
						cc.code += (cc.code.length() != 0 ? "\n" : "") + line.trim();
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * @return line lineIndex (from 0) of text, without its "\n", or null past the last line (a
	 *         final "\n" starts no new line)
	 */
	public static String getStringLine(String text, int lineIndex) {
		int start = 0;
		for (int i = 0; i < lineIndex; i++) {
			start = text.indexOf('\n', start);
			if (start < 0) return null;
			start++;
		}
		if (start >= text.length()) return null;
		int end = text.indexOf('\n', start);
		return (end < 0 ? text.substring(start) : text.substring(start, end));
	}

	/**
	 * A valid code has one or more pairs of lines, each an 8-digit hex address followed by an
	 * 8-digit or 4-digit hex value (upper case, as formatCode gives it), and nothing else.
	 */
	public static boolean isValidCheatCode(String code) {
		int i = 0;
		for (;; i += 2) {
			String address = getStringLine(code, i);
			if (address == null) break;
			String value = getStringLine(code, i + 1);
			if (value == null || !isHex(address, 8) || !(isHex(value, 8) || isHex(value, 4))) return false;
		}
		return i > 0;
	}

	private static boolean isHex(String s, int digits) {
		if (s.length() != digits) return false;
		for (int i = 0; i < digits; i++) {
			if ("0123456789ABCDEF".indexOf(s.charAt(i)) < 0) return false;
		}
		return true;
	}
}
