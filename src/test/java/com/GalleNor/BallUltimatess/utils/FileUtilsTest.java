/*
 * Checks FileUtils.extract against a real zip4j archive placed as main.obb in the package's obb
 * folder under external storage. setUp writes a 1024-byte zeroed game.gba to the cache and adds it
 * to the archive with standard zip encryption under a password. Each test then extracts with a
 * chosen password and waits for the callback. Every callback value is appended to results, so a
 * list of exactly one element shows a single report.
 */
package com.GalleNor.BallUltimatess.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	private Activity activity;
	private final List<Boolean> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// mkdirs creates any missing parents of Android/obb/<package>.
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());
		obbDir.mkdirs();
		File gba = new File(activity.getCacheDir(), "game.gba");
		try (FileOutputStream out = new FileOutputStream(gba)) {
			out.write(new byte[1024]);
		}
		ZipParameters params = new ZipParameters();
		params.setEncryptFiles(true);
		params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		// This is the password the successful test extracts with.
		params.setPassword("secret");
		new ZipFile(new File(obbDir, "main.obb")).addFile(gba, params);
	}

	private void extractWith(String password) throws InterruptedException {
		// Waits for the callback by idling the main looper up to 500 times, 10 ms apart, about
		// five seconds in all. If no result comes, results stays empty and the following equality
		// check fails.
		FileUtils.extract(activity, new ProgressDialog(activity), password, results::add);
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void extractsTheGameWithThePassword() throws Exception {
		extractWith("secret");
		assertEquals(List.of(true), results);
		// After a success, the game path points at the extracted entry's name.
		assertTrue(FileUtils.getFileGame(activity).endsWith("game.gba"));
	}

	@Test
	public void wrongPasswordOrADamagedFileReportsFailure() throws Exception {
		extractWith("wrong");
		assertEquals(List.of(false), results);
		// Cleared so the second run's single result is checked on its own.
		results.clear();
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName() + "/main.obb");
		// Overwrites the archive with 100 zero bytes, which is not a zip, so even the right
		// password must report false.
		try (FileOutputStream out = new FileOutputStream(obb)) {
			out.write(new byte[100]);
		}
		extractWith("secret");
		assertEquals(List.of(false), results);
	}
}
