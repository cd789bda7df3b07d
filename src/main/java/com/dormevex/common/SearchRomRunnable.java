package com.dormevex.common;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The ROM search that RomListActivity runs on its own thread: walks every folder under the root
 * and adds the path of each ROM file (.gba, .bin or .zip) to the list it was given,
 * telling the handler the folder being read and each find as it goes, and that it is done at the
 * end, cancelled or not. RomListActivity reads mSearchPath and the list's size for its progress
 * text and sets mCancel to stop.
 */
public class SearchRomRunnable implements Runnable {
	/** The extensions the app opens, lower case */
	private static final List<String>	ROM_EXTENSIONS	= Arrays.asList(".gba", ".bin", ".zip");

	private final String				mRootDir;
	private final Handler				mHandler;
	private final ArrayList<String>		mPathList;
	/** The folder being read */
	volatile String						mSearchPath		= "";
	/** Set from the UI thread to stop the search */
	volatile boolean					mCancel			= false;

	public SearchRomRunnable(String rootDir, Handler handler, ArrayList<String> pathList) {
		mRootDir = rootDir;
		mHandler = handler;
		mPathList = pathList;
	}

	public void run() {
		searchDir(new File(mRootDir));
		mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_SEARCH_ROM_FINISHED);
	}

	private void searchDir(File dir) {
		if (mCancel) {
			return;
		}
		mSearchPath = dir.getPath();
		mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_UPDATE_SEARCH_PATH);
		File[] files = EmuEnvironment.listFiles(dir, null);
		if (files == null) {
			return;
		}
		// in name order, so that of the files that differ only in extension the same one comes first
		Arrays.sort(files);
		for (File file : files) {
			if (mCancel) {
				return;
			}
			if (file.isDirectory()) {
				searchDir(file);
			} else if (isRomFile(file.getName())) {
				mPathList.add(file.getPath());
				mHandler.sendEmptyMessage(RomListActivity.HANDLER_ID_UPDATE_COUNT);
			}
		}
	}

	private static boolean isRomFile(String name) {
		int index = name.lastIndexOf('.');
		return index != -1 && ROM_EXTENSIONS.contains(name.substring(index).toLowerCase(Locale.ROOT));
	}
}
