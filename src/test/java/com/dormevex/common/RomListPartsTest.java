/*
 * Checks the ROM list's data code on files written to a temporary folder. SearchRomRunnable is run
 * on the test thread with a Handler that records message codes instead of queueing them, so the
 * found list and the messages can be checked right after run returns. RomInfo is driven through
 * createItemList, sortItems, the section indexer, removeItem, updateItemFromPath and Item.update.
 * play sets the auto save's modification time, which is what last-played sorting and the day
 * counts are read from. Saves are put beside the ROM, so each auto save path sits in the temporary
 * folder.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.SectionIndexer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The rules of the ROM list's parts: the search, and RomInfo's items, sorts, days and sections. */
@RunWith(RobolectricTestRunner.class)
public class RomListPartsTest {

	/**
	 * A fresh folder for each test, deleted afterwards, so ROMs and auto saves never carry over
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;

	@Before
	public void setUp() {
		root = tmp.getRoot();
		// saves beside the ROM
		SaveFileName.setRedirectDir(RuntimeEnvironment.getApplication(), false);
	}

	/**
	 * Writes size zero bytes at relPath under the root, making any missing folders, and returns
	 * the full path that RomInfo and the search report.
	 */
	private String rom(String relPath, int size) throws IOException {
		File file = new File(root, relPath);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
		return file.getPath();
	}

	/** Writes the ROM's auto save, dated noon of the day daysAgo days back */
	private void play(String romPath, int daysAgo) throws IOException {
		File autoSave = new File(SaveFileName.getAutoSaveStatePath(romPath));
		autoSave.createNewFile();
		Calendar cal = Calendar.getInstance();
		// The time is set to noon and then moved back by whole days, so the file lies exactly
		// daysAgo calendar days before today. For example, daysAgo -2 dates it two days ahead.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
		autoSave.setLastModified(cal.getTimeInMillis());
	}

	/**
	 * Reads the names in list order, 0 to getItemCount() - 1, so an assertion sees the current
	 * sort order.
	 */
	private static List<String> names(RomInfo info) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < info.getItemCount(); i++)
			names.add(info.getItem(i).name);
		return names;
	}

	/** Runs a search on this thread, recording the messages; cancelAfter finds it cancels (0 never). */
	private static List<Integer> search(String rootDir, ArrayList<String> found, int cancelAfter) {
		List<Integer> whats = new ArrayList<>();
		// A one-element array lets the anonymous Handler reach the runnable, which is only created
		// after the handler.
		SearchRomRunnable[] runnable = new SearchRomRunnable[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				whats.add(msg.what);
				if (msg.what == RomListActivity.HANDLER_ID_UPDATE_COUNT && found.size() == cancelAfter)
					runnable[0].mCancel = true;
				return true;
			}
		};
		runnable[0] = new SearchRomRunnable(rootDir, handler, found);
		// run is called directly, so the search has finished and every message has been recorded
		// when it returns.
		runnable[0].run();
		return whats;
	}

	@Test
	public void searchFindsRomsInNestedFoldersAndStopsWhenCancelled() throws Exception {
		// The .GBA extension is matched regardless of case. notes.txt and a file named gba with no
		// extension must not be found.
		String a = rom("a.GBA", 1);
		String b = rom("x/y/b.zip", 1);
		String c = rom("x/c.bin", 1);
		rom("x/notes.txt", 1);
		rom("x/y/gba", 1);
		ArrayList<String> found = new ArrayList<>();
		List<Integer> whats = search(root.getPath(), found, 0);
		// The order a, c, b shows that a folder's own ROMs come before those of its subfolders:
		// root, then x, then x/y.
		assertEquals(Arrays.asList(a, c, b), found);
		assertEquals(3, whats.stream().filter(w -> w == RomListActivity.HANDLER_ID_UPDATE_COUNT).count());
		// Three search-path updates for three ROMs in three folders: root, x and x/y.
		assertEquals(3, whats.stream().filter(w -> w == RomListActivity.HANDLER_ID_UPDATE_SEARCH_PATH).count());
		assertEquals(RomListActivity.HANDLER_ID_SEARCH_ROM_FINISHED, (int) whats.get(whats.size() - 1));

		found.clear();
		// With cancelAfter 1, the flag is set at the first count update, so only a.GBA is found
		// and the finished message is still sent last.
		whats = search(root.getPath(), found, 1);
		assertEquals(Arrays.asList(a), found);
		assertEquals(RomListActivity.HANDLER_ID_SEARCH_ROM_FINISHED, (int) whats.get(whats.size() - 1));
	}

	@Test
	public void duplicatesHiddenPerFolderAndSectionIndex() throws Exception {
		ArrayList<String> paths = new ArrayList<>(Arrays.asList(
			rom("a/Alpha.gba", 10), rom("a/Alpha.zip", 1), rom("a/avocado.gba", 1), rom("b/Alpha.gba", 1), rom("b/Bravo.gba", 1)));
		// gone.gba is never written, so its item has no file behind it.
		paths.add(new File(root, "gone.gba").getPath());
		RomInfo info = new RomInfo();
		info.createItemList(paths, false);
		// Without hiding duplicates, all six paths become items, including the missing one.
		assertEquals(6, info.getItemCount());
		info.createItemList(paths, true);
		// Alpha.zip is dropped because a/Alpha.gba has the same name in the same folder.
		// b/Alpha.gba stays because its folder differs.
		assertEquals(Arrays.asList("Alpha", "avocado", "Alpha", "Bravo", "gone"), names(info));
		RomInfo.Item item = info.getItem(0);
		assertEquals("Alpha.gba", item.nameExt);
		assertEquals(new File(root, "a").getPath() + File.separator, item.dir);
		assertEquals(10, item.size);
		// Item 4 is the missing gone.gba, whose size is -1.
		assertEquals(-1, info.getItem(4).size);
		assertNull(info.getItem(5));
		assertNull(info.getItem(-1));

		// sections follow the list's order: A A A B G
		info.sortItems(0, false);
		SectionIndexer indexer = info.getIndexer();
		assertEquals(Arrays.asList("A", "B", "G"), Arrays.asList(indexer.getSections()));
		assertEquals(3, indexer.getPositionForSection(1));
		assertEquals(0, indexer.getSectionForPosition(2));
		assertEquals(2, indexer.getSectionForPosition(4));

		// After the sort, item 3 is Bravo, so removing it and rebuilding the index leaves only A
		// and G.
		info.removeItem(info.getItem(3));
		info.buildSectionIndex();
		assertEquals(Arrays.asList("A", "G"), Arrays.asList(info.getIndexer().getSections()));
		info.clear();
		assertEquals(0, info.getIndexer().getSections().length);
	}

	@Test
	public void eachSortOrderAndItsReverse() throws Exception {
		// Sizes 300, 100 and 200 in folders b, a and c. Alpha was played five days ago, charlie
		// today, and Bravo never.
		String alpha = rom("b/Alpha.gba", 300);
		String charlie = rom("a/charlie.gba", 100);
		String bravo = rom("c/Bravo.zip", 200);
		play(alpha, 5);
		play(charlie, 0);
		RomInfo info = new RomInfo();
		info.createItemList(new ArrayList<>(Arrays.asList(alpha, charlie, bravo)), true);
		RomInfo.Item bravoItem = info.getItem(2);
		List<List<String>> orders = Arrays.asList(
			Arrays.asList("Alpha", "Bravo", "charlie"),
			Arrays.asList("charlie", "Alpha", "Bravo"),
			Arrays.asList("charlie", "Bravo", "Alpha"),
			Arrays.asList("charlie", "Alpha", "Bravo"));
		// Each type is checked in both directions: true must give exactly the reverse of the false
		// order.
		for (int type = 0; type < 4; type++) {
			info.sortItems(type, false);
			assertEquals("type " + type, orders.get(type), names(info));
			info.sortItems(type, true);
			List<String> reversed = new ArrayList<>(orders.get(type));
			Collections.reverse(reversed);
			assertEquals("type " + type + " reversed", reversed, names(info));
		}
		// last played: Bravo, never played, comes after the ones played
		info.sortItems(3, false);
		assertEquals(2, info.findItem(bravoItem));
		// Section letters follow the first letters of the names in the current order: charlie,
		// Alpha, Bravo.
		assertEquals(Arrays.asList("C", "A", "B"), Arrays.asList(info.getIndexer().getSections()));

		// played today as charlie: updateItemFromPath reads the auto save again; the tie goes by name
		play(bravo, 0);
		// The item keeps the last-played time read when it was created, so without this re-read
		// the sort would still treat Bravo as never played.
		info.updateItemFromPath(bravo);
		info.sortItems(3, false);
		assertEquals(0, info.findItem(bravoItem));
	}

	@Test
	public void lastPlayedDays() throws Exception {
		String path = rom("Game.gba", 1);
		RomInfo info = new RomInfo();
		info.createItemList(new ArrayList<>(Arrays.asList(path)), true);
		RomInfo.Item item = info.getItem(0);
		// With no auto save file, lastPlayed is INVALID_TIME.
		assertEquals(RomListActivity.INVALID_TIME, item.lastPlayed);

		// The values include 400 days back and -2, a file dated two days in the future, which
		// gives a negative day count.
		int[] days = {0, 1, 29, 45, 400, -2};
		for (int d : days) {
			play(path, d);
			item.update();
			assertEquals(new File(SaveFileName.getAutoSaveStatePath(path)).lastModified(), item.lastPlayed);
			assertEquals(d, item.lastPlayedDay);
		}

		// renamed: names and folder follow, and the new name has no auto save yet
		String renamed = new File(root, "sub/New.zip").getPath();
		// The new path need not exist. Name, extension and folder are taken from the string, and
		// lastPlayed is INVALID_TIME because there is no auto save for New.
		item.update(renamed);
		assertEquals("New", item.name);
		assertEquals("New.zip", item.nameExt);
		assertEquals(new File(root, "sub").getPath() + File.separator, item.dir);
		assertEquals(RomListActivity.INVALID_TIME, item.lastPlayed);
	}
}
