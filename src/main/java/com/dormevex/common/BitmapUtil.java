package com.dormevex.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * Bitmaps for the ROM list and the state list.
 */
public class BitmapUtil {

	/** The picture shown for a ROM without a thumbnail */
	public static Bitmap createDefaultBitmap(Resources res, int resId) {
		return BitmapFactory.decodeResource(res, resId);
	}

	/** A transparent picture of the game screen's size, shown where there is no thumbnail */
	public static Bitmap createBlankBitmap() {
		return Bitmap.createBitmap(EmuView.SCREEN_WIDTH, EmuView.SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
	}

	/** The centre of a picture at the game screen's aspect ratio, as a new bitmap */
	public static Bitmap getCroppedBitmap(Bitmap src) {
		int w = src.getWidth();
		int h = src.getHeight();
		int cw = Math.min(w, h * EmuView.SCREEN_WIDTH / EmuView.SCREEN_HEIGHT);
		int ch = Math.min(h, w * EmuView.SCREEN_HEIGHT / EmuView.SCREEN_WIDTH);
		Bitmap dst = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
		new Canvas(dst).drawBitmap(src, -(w - cw) / 2, -(h - ch) / 2, null);
		return dst;
	}
}
