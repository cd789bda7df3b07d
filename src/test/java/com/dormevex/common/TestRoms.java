package com.dormevex.common;

import android.app.Activity;
import android.view.ContextMenu;
import android.widget.AdapterView;

import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Small GBA images for the tests (a header with the fixed byte at 0xB2 and a title at 0xA0), and a context menu pick. */
public class TestRoms {

	public static File writeGba(File dir, String name) throws IOException {
		byte[] rom = new byte[0x400];
		for (int i = 0; i < rom.length; i++)
			rom[i] = (byte) (i * 7);
		byte[] title = "TESTGAME".getBytes("US-ASCII");
		System.arraycopy(title, 0, rom, 0xA0, title.length);
		rom[0xB2] = (byte) 0x96;
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(rom);
		}
		return file;
	}

	/** Picks a context menu item on the row at position, whose id is its position */
	static void contextItem(Activity activity, int itemId, int position) {
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		activity.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}
}
