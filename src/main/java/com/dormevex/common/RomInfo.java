package com.dormevex.common;

import android.widget.SectionIndexer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The ROM list's entries, built from the saved ROM paths: each file's names, folder, size and when
 * it was last played, in the order of the chosen sort, with a section index over the names for
 * fast scrolling.
 */
public class RomInfo {
	/** Sort types, in the order of R.array.title_array_sort_type */
	private static final int	SORT_NAME			= 0;
	private static final int	SORT_DIR			= 1;
	private static final int	SORT_SIZE			= 2;
	private static final int	SORT_LAST_PLAYED	= 3;

	private static final long	DAY_MILLIS			= 24L * 60 * 60 * 1000;

	private ArrayList<Item>		mItems				= new ArrayList<>();
	private Indexer				mIndexer			= new Indexer();

	/** One ROM file */
	public static class Item {
		public String	path;
		/** The file name without its extension */
		public String	name;
		/** The file name */
		public String	nameExt;
		/** The folder, ending with the separator */
		public String	dir;
		/** The file's size, -1 when it can't be read */
		public long		size;
		/** The time of the auto save, RomListActivity.INVALID_TIME when it was never played */
		public long		lastPlayed;
		/**
		 * Whole calendar days from lastPlayed to today: 0 today, 1 yesterday, negative in the future;
		 * -1 when never played too (lastPlayed tells the two apart)
		 */
		public int		lastPlayedDay;

		Item(String path) {
			update(path);
		}

		/** Reads the file's size and its auto save's time again */
		public void update() {
			File file = new File(path);
			size = file.exists() ? file.length() : -1;
			File autoSave = new File(SaveFileName.getAutoSaveStatePath(path));
			if (autoSave.exists()) {
				lastPlayed = autoSave.lastModified();
				lastPlayedDay = (int)(dayNumber(System.currentTimeMillis()) - dayNumber(lastPlayed));
			} else {
				lastPlayed = RomListActivity.INVALID_TIME;
				lastPlayedDay = -1;
			}
		}

		/** The file now lives at newPath */
		public void update(String newPath) {
			File file = new File(newPath);
			path = newPath;
			nameExt = file.getName();
			int index = nameExt.lastIndexOf('.');
			name = index > 0 ? nameExt.substring(0, index) : nameExt;
			dir = path.substring(0, path.length() - nameExt.length());
			update();
		}

		/** The key that files differing only in extension share */
		private String getDuplicateKey() {
			return dir + name;
		}
	}

	/** Days since the epoch in the local time zone */
	private static long dayNumber(long time) {
		return Math.floorDiv(time + TimeZone.getDefault().getOffset(time), DAY_MILLIS);
	}

	/**
	 * Builds the items of paths, in their order. With hideDuplicateFiles, of the files in one folder
	 * that differ only in extension the first one alone is listed.
	 */
	public void createItemList(ArrayList<String> paths, boolean hideDuplicateFiles) {
		mItems.clear();
		HashSet<String> keys = new HashSet<>();
		for (String path : paths) {
			Item item = new Item(path);
			if (!hideDuplicateFiles || keys.add(item.getDuplicateKey())) {
				mItems.add(item);
			}
		}
		buildSectionIndex();
	}

	public void clear() {
		mItems.clear();
		buildSectionIndex();
	}

	public int getItemCount() {
		return mItems.size();
	}

	/** The item at position, null when there is none */
	public Item getItem(int position) {
		if (position < 0 || position >= mItems.size()) {
			return null;
		}
		return mItems.get(position);
	}

	/** The position of item, -1 when it is not in the list */
	public int findItem(Item item) {
		return mItems.indexOf(item);
	}

	public void removeItem(Item item) {
		mItems.remove(item);
	}

	/** Reads the item of path again, when there is one */
	public void updateItemFromPath(String path) {
		for (Item item : mItems) {
			if (item.path.equals(path)) {
				item.update();
			}
		}
	}

	/**
	 * Sorts by name, by folder, by size (smallest first) or by last played (latest first, never
	 * played last); reverse turns the order round. Ties go by name, then path.
	 */
	public void sortItems(int type, boolean reverse) {
		Comparator<Item> byName = new Comparator<Item>() {
			public int compare(Item a, Item b) {
				int ret = a.name.compareToIgnoreCase(b.name);
				return ret != 0 ? ret : a.path.compareTo(b.path);
			}
		};
		Comparator<Item> comparator;
		switch (type) {
			case SORT_DIR:
				comparator = Comparator.<Item, String>comparing(item -> item.dir, String.CASE_INSENSITIVE_ORDER).thenComparing(byName);
				break;
			case SORT_SIZE:
				comparator = Comparator.<Item>comparingLong(item -> item.size).thenComparing(byName);
				break;
			case SORT_LAST_PLAYED:
				comparator = Comparator.<Item>comparingLong(item -> item.lastPlayed).reversed().thenComparing(byName);
				break;
			case SORT_NAME:
			default:
				comparator = byName;
				break;
		}
		Collections.sort(mItems, reverse ? comparator.reversed() : comparator);
		buildSectionIndex();
	}

	/** Builds the section index again from the items' current order */
	public void buildSectionIndex() {
		mIndexer = new Indexer();
	}

	public SectionIndexer getIndexer() {
		return mIndexer;
	}

	/**
	 * A section for each run of names that start with the same letter (upper case), in list order,
	 * so it follows any sort.
	 */
	private class Indexer implements SectionIndexer {
		private final ArrayList<String>		mSections		= new ArrayList<>();
		private final ArrayList<Integer>	mPositions		= new ArrayList<>();
		private final int[]					mSectionOfItem	= new int[mItems.size()];

		Indexer() {
			for (int i = 0; i < mItems.size(); i++) {
				String name = mItems.get(i).name;
				String section = name.substring(0, 1).toUpperCase(Locale.ROOT);
				if (mSections.isEmpty() || !mSections.get(mSections.size() - 1).equals(section)) {
					mSections.add(section);
					mPositions.add(i);
				}
				mSectionOfItem[i] = mSections.size() - 1;
			}
		}

		public Object[] getSections() {
			return mSections.toArray();
		}

		public int getPositionForSection(int sectionIndex) {
			if (mPositions.isEmpty()) {
				return 0;
			}
			return mPositions.get(Math.max(0, Math.min(sectionIndex, mPositions.size() - 1)));
		}

		public int getSectionForPosition(int position) {
			if (mSectionOfItem.length == 0) {
				return 0;
			}
			return mSectionOfItem[Math.max(0, Math.min(position, mSectionOfItem.length - 1))];
		}
	}
}
