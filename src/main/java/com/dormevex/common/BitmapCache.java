package com.dormevex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * The ROM list's thumbnails (the auto saves' pictures) kept in memory by their file path. Loads run
 * on background threads while the list reads the cache on the UI thread; LruCache is thread-safe.
 */
public class BitmapCache {
	private final LruCache<String, Bitmap>	mCache;

	public BitmapCache() {
		// an eighth of the memory the app may use, counted in bytes
		int maxSize = (int)Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/** The cached picture, else the one loaded from path and kept; null when there is none */
	public Bitmap getBitmap(String path) {
		Bitmap bitmap = mCache.get(path);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				mCache.put(path, bitmap);
			}
		}
		return bitmap;
	}

	/** The cached picture, null when it is not in the cache; never loads */
	public Bitmap getCachedBitmap(String path) {
		return mCache.get(path);
	}

	public void remove(String path) {
		mCache.remove(path);
	}

	public void evictAll() {
		mCache.evictAll();
	}
}
