package com.dormevex.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;

import com.dormevex.johngbalite.R;

/**
 * The virtual pad: draws its items in the rects of EmuLayout and finds the item and the d-pad
 * direction under a touch, as the vpad preferences say (d-pad diagonals, vibration, pressed
 * images).
 */
public class EmuVirtualPad {
	// Layout items
	public static final int ITEM_DPAD = 0;
	public static final int ITEM_A = 1;
	public static final int ITEM_B = 2;
	public static final int ITEM_START = 3;
	public static final int ITEM_SELECT = 4;
	public static final int ITEM_L = 5;
	public static final int ITEM_R = 6;
	public static final int ITEM_AB = 7;
	public static final int ITEM_MENU = 8;
	public static final int ITEM_SCREEN = 9;
	public static final int ITEM_QUICK_SAVE = 10;
	public static final int ITEM_QUICK_LOAD = 11;
	public static final int ITEM_FAST_FORWARD = 12;
	public static final int ITEM_X = 13;
	public static final int ITEM_Y = 14;
	public static final int ITEM_YB = 15;
	public static final int ITEM_COUNT = 16;

	/** Items that are the game's keys, hidden with the virtual pad; the others stay */
	private static final int PAD_ITEMS = (1 << ITEM_DPAD) | (1 << ITEM_A)
			| (1 << ITEM_B) | (1 << ITEM_START) | (1 << ITEM_SELECT)
			| (1 << ITEM_L) | (1 << ITEM_R) | (1 << ITEM_AB) | (1 << ITEM_X)
			| (1 << ITEM_Y) | (1 << ITEM_YB);

	/** The combined buttons come first: they lie over the edges of their two buttons */
	private static final int[] HIT_ORDER = { ITEM_AB, ITEM_YB, ITEM_DPAD,
			ITEM_A, ITEM_B, ITEM_START, ITEM_SELECT, ITEM_L, ITEM_R, ITEM_X,
			ITEM_Y, ITEM_QUICK_SAVE, ITEM_QUICK_LOAD, ITEM_FAST_FORWARD };

	/** Images of each item, and while pressed (0: none) */
	private static final int[] IMAGES = { R.drawable.dpad, R.drawable.a_button,
			R.drawable.b_button, R.drawable.start, R.drawable.select,
			R.drawable.l_button, R.drawable.r_button, 0, R.drawable.menu, 0,
			R.drawable.save_button, R.drawable.load_button,
			R.drawable.ff_button, R.drawable.x_button, R.drawable.y_button, 0 };
	private static final int[] IMAGES_PRESSED = { R.drawable.dpad2,
			R.drawable.a_button2, R.drawable.b_button2, R.drawable.start2,
			R.drawable.select2, R.drawable.l_button2, R.drawable.r_button2, 0,
			R.drawable.menu2, 0, 0, 0, R.drawable.ff_button2,
			R.drawable.x_button2, R.drawable.y_button2, 0 };

	/** Inside this part of the d-pad's radius no direction is pressed */
	private static final float DPAD_DEAD_ZONE = 0.15f;

	/** 0 off, 1 small, 2 normal, 3 large: the angle around a diagonal pressing both its directions */
	public static final int PREF_DIAGONALS_SIZE = R.string.pref_key_input_vpad_dpad_diagonals_size;
	public static final int DEF_DIAGONALS_SIZE = 2;
	private static final int[] DIAGONALS_DEGREES = { 0, 30, 45, 60 };

	/** Vibration when a button is pressed, in steps of VIBRATE_UNIT milliseconds; 0 for none */
	public static final int PREF_VIBRATE_LENGTH = R.string.pref_key_input_vpad_vibrate_length;
	public static final int DEF_VIBRATE_LENGTH = 2;
	private static final int VIBRATE_UNIT = 10;

	/** Pressed buttons show their pressed images */
	public static final int PREF_ANIMATION = R.string.pref_key_input_vpad_animation;
	public static final boolean DEF_ANIMATION = true;

	private EmuLayout mLayout = null;
	private Vibrator mVibrator = null;
	private Bitmap[] mBitmaps = new Bitmap[ITEM_COUNT];
	private Bitmap[] mBitmapsPressed = new Bitmap[ITEM_COUNT];
	private Paint mPaint = new Paint();
	private Paint mPaintCombined = new Paint();

	private int mDiagonalsDegrees = DIAGONALS_DEGREES[DEF_DIAGONALS_SIZE];
	private int mVibrateLength = DEF_VIBRATE_LENGTH;
	private boolean mAnimation = DEF_ANIMATION;

	public EmuVirtualPad(Context context, EmuLayout layout) {
		mLayout = layout;
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mPaint.setFilterBitmap(true);
		mPaint.setAlpha((int) (255 * EditLayoutActivity.VPAD_ALPHA));
		mPaintCombined.setColor(Color.GRAY);
		mPaintCombined.setAlpha((int) (255 * EditLayoutActivity.VPAD_ALPHA / 2));
		mPaintCombined.setAntiAlias(true);
	}

	/** Reads the preferences and loads the images */
	public void init(Context context) {
		int size = EmuPreferences.getInt(context, PREF_DIAGONALS_SIZE,
				DEF_DIAGONALS_SIZE);
		mDiagonalsDegrees = DIAGONALS_DEGREES[Math.max(0,
				Math.min(DIAGONALS_DEGREES.length - 1, size))];
		mVibrateLength = EmuPreferences.getInt(context, PREF_VIBRATE_LENGTH,
				DEF_VIBRATE_LENGTH);
		mAnimation = EmuPreferences.getBoolean(context, PREF_ANIMATION,
				DEF_ANIMATION);

		Resources res = context.getResources();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (IMAGES[i] != 0 && mBitmaps[i] == null)
				mBitmaps[i] = BitmapFactory.decodeResource(res, IMAGES[i], opt);
			if (IMAGES_PRESSED[i] != 0 && mBitmapsPressed[i] == null)
				mBitmapsPressed[i] = BitmapFactory.decodeResource(res,
						IMAGES_PRESSED[i], opt);
		}
	}

	/** Releases the images */
	public void uninit() {
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (mBitmaps[i] != null)
				mBitmaps[i].recycle();
			if (mBitmapsPressed[i] != null)
				mBitmapsPressed[i].recycle();
			mBitmaps[i] = null;
			mBitmapsPressed[i] = null;
		}
	}

	/** The item's rect when it is shown, else null */
	private Rect getRect(int item, boolean padEnabled) {
		if (!padEnabled && (PAD_ITEMS & (1 << item)) != 0)
			return null;
		Rect rect = mLayout.getItemRect(item);
		if (rect == null || rect.isEmpty() || !mLayout.isItemEnabled(item))
			return null;
		return rect;
	}

	/**
	 * Draws the items
	 * 
	 * @param pressedItems
	 *            bit (1 << item) set for each pressed item
	 * @param padEnabled
	 *            false hides the game's keys; menu, quick save / load and fast forward stay
	 */
	public void draw(Canvas canvas, int pressedItems, boolean padEnabled) {
		for (int i = 0; i < ITEM_COUNT; i++) {
			Rect rect = getRect(i, padEnabled);
			if (rect == null)
				continue;

			Bitmap bitmap = mBitmaps[i];
			if (mAnimation && (pressedItems & (1 << i)) != 0
					&& mBitmapsPressed[i] != null)
				bitmap = mBitmapsPressed[i];
			if (bitmap != null)
				canvas.drawBitmap(bitmap, null, rect, mPaint);
			else if (i == ITEM_AB || i == ITEM_YB)
				canvas.drawOval(new RectF(rect), mPaintCombined);
		}
	}

	/** The item under (x, y), -1 for none (the game screen and the menu are not the pad's) */
	public int getItem(int x, int y, boolean padEnabled) {
		for (int item : HIT_ORDER) {
			Rect rect = getRect(item, padEnabled);
			if (rect != null && rect.contains(x, y))
				return item;
		}
		return -1;
	}

	/**
	 * The directions pressed at (x, y), which may lie outside the d-pad: the angle from its centre
	 * decides, within half the diagonals' angle of a diagonal pressing both directions
	 */
	public int getDpadKeys(int x, int y) {
		Rect rect = mLayout.getItemRect(ITEM_DPAD);
		if (rect == null)
			return 0;
		float dx = x - rect.exactCenterX();
		float dy = y - rect.exactCenterY();
		float radius = Math.min(rect.width(), rect.height()) / 2.0f;
		if (dx * dx + dy * dy < radius * radius * DPAD_DEAD_ZONE * DPAD_DEAD_ZONE)
			return 0;

		int horizontal = dx > 0 ? EmuKeyPad.KEY_RIGHT : EmuKeyPad.KEY_LEFT;
		int vertical = dy > 0 ? EmuKeyPad.KEY_DOWN : EmuKeyPad.KEY_UP;
		double angle = Math.toDegrees(Math.atan2(Math.abs(dy), Math.abs(dx)));
		if (Math.abs(angle - 45) < mDiagonalsDegrees / 2.0)
			return horizontal | vertical;
		return angle < 45 ? horizontal : vertical;
	}

	/** A short vibration for a pressed button */
	public void vibrate() {
		if (mVibrateLength > 0 && mVibrator != null)
			mVibrator.vibrate(mVibrateLength * VIBRATE_UNIT);
	}

	/** Set default preferences */
	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_DIAGONALS_SIZE,
				DEF_DIAGONALS_SIZE);
		EmuPreferences.setDefInt(context, PREF_VIBRATE_LENGTH,
				DEF_VIBRATE_LENGTH);
		EmuPreferences.setDefBoolean(context, PREF_ANIMATION, DEF_ANIMATION);
	}
}
