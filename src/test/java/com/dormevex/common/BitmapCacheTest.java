package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadsKeepsAndForgetsThumbnails() throws Exception {
		File png = new File(tmp.getRoot(), "game.sta.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String path = png.getPath();
		BitmapCache cache = new BitmapCache();
		assertNull(cache.getCachedBitmap(path));
		Bitmap bitmap = cache.getBitmap(path);
		assertEquals(24, bitmap.getWidth());
		assertSame(bitmap, cache.getCachedBitmap(path));
		assertSame(bitmap, cache.getBitmap(path));

		cache.remove(path);
		assertNull(cache.getCachedBitmap(path));
		cache.getBitmap(path);
		cache.evictAll();
		assertNull(cache.getCachedBitmap(path));
	}
}
