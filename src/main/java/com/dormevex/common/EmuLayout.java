package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;

import com.dormevex.johngbalite.R;

/**
 * The screen layout of the emulator: where the game screen, the virtual pad's items, the menu
 * button and the quick save / quick load / fast forward buttons sit in the frame. Items lie on a
 * grid of layout units; each orientation has its own layout, saved in the preferences by the
 * layout editor.
 */
public class EmuLayout {

	// Items

	/** The constructor's owner for the layout editor; the emulator screen passes 4 */
	private static final int OWNER_EDITOR = 5;

	/** One layout unit, in dp */
	private static final int UNIT_DP = 16;

	/** The GBA has L and R, but no X and Y */
	private static final boolean HAS_LR = true;
	private static final boolean HAS_XY = false;

	// Size of each item in layout units at size 0, and what one size step adds (0: no size of its own)
	private static final int[] BASE_W = { 9, 4, 4, 4, 4, 5, 5, 0, 3, 0, 3, 3, 3, 4, 4, 0 };
	private static final int[] BASE_H = { 9, 4, 4, 2, 2, 3, 3, 0, 3, 0, 3, 3, 3, 4, 4, 0 };
	private static final int[] STEP_W = { 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 1, 0 };
	private static final int[] STEP_H = { 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 0 };

	private static final int PREF_VPAD_SIZE_PORTRAIT = R.string.pref_key_input_vpad_size_portrait;
	private static final int PREF_VPAD_SIZE_LANDSCAPE = R.string.pref_key_input_vpad_size_landscape;
	private static final int PREF_ENABLE_AB = R.string.pref_key_input_vpad_enable_ab;
	private static final int DEF_VPAD_SIZE = 0;
	private static final boolean DEF_ENABLE_AB = false;

	/** Preference keys of the saved layouts */
	private static final String KEY_LAYOUT_PORTRAIT = "layout_portrait";
	private static final String KEY_LAYOUT_LANDSCAPE = "layout_landscape";

	private Context mContext;
	private int mOwner;
	private float mDensity = 1.0f;
	private int mUnit = UNIT_DP;
	private int mWidth = 0;
	private int mHeight = 0;
	private boolean mLandscape = false;
	private boolean mLoaded = false;
	private boolean mABEnabled = DEF_ENABLE_AB;

	// The layout of the current orientation
	private Rect[] mRects = new Rect[EmuVirtualPad.ITEM_COUNT];
	private int[] mSizes = new int[EmuVirtualPad.ITEM_COUNT];
	private int mVPadSize = DEF_VPAD_SIZE;
	private boolean mVPadEnabled = true;
	private boolean mQuickSaveEnabled = true;
	private boolean mQuickLoadEnabled = true;
	private boolean mFastForwardEnabled = true;

	/**
	 * owner: 4 for the emulator screen, which takes the saved layout each time the frame changes;
	 * 5 for the layout editor, whose unsaved edits stay while the orientation stays.
	 */
	public EmuLayout(Context context, int owner) {
		mContext = context;
		mOwner = owner;
		for (int idx = 0; idx < EmuVirtualPad.ITEM_COUNT; idx++)
			mRects[idx] = new Rect();
	}

	/** Sets the layout unit from the density and reads which combined buttons are wanted */
	public void init(float density) {
		mDensity = density;
		mUnit = Math.max(1, Math.round(UNIT_DP * density));
		mABEnabled = EmuPreferences.getBoolean(mContext, PREF_ENABLE_AB, DEF_ENABLE_AB);
		mLoaded = false;
	}

	/** Forgets the frame, so that the next update loads the layout again */
	public void uninit() {
		mLoaded = false;
		mWidth = 0;
		mHeight = 0;
	}

	/** true when the frame's size is not the one the layout was made for */
	public boolean isLayoutChanged(View frame) {
		return frame.getWidth() != mWidth || frame.getHeight() != mHeight;
	}

	/** Lays the items out for a frame of w x h: landscape when it is wider than high */
	public void updateLayout(Context context, int w, int h) {
		boolean landscape = w > h;
		mWidth = w;
		mHeight = h;
		if (mLoaded && mOwner == OWNER_EDITOR && landscape == mLandscape) {
			reviseAll();
		} else {
			mLandscape = landscape;
			loadLayout(context);
		}
		mLoaded = true;
	}

	public boolean isLandscape() {
		return mLandscape;
	}

	/** The item's rect (the layout's own object), null while the item is off */
	public Rect getItemRect(int itemIndex) {
		if (!isItemEnabled(itemIndex))
			return null;
		return mRects[itemIndex];
	}

	public boolean isItemEnabled(int itemIndex) {
		switch (itemIndex) {
		case EmuVirtualPad.ITEM_DPAD:
		case EmuVirtualPad.ITEM_A:
		case EmuVirtualPad.ITEM_B:
		case EmuVirtualPad.ITEM_START:
		case EmuVirtualPad.ITEM_SELECT:
			return mVPadEnabled;
		case EmuVirtualPad.ITEM_L:
		case EmuVirtualPad.ITEM_R:
			return mVPadEnabled && isLREnabled();
		case EmuVirtualPad.ITEM_AB:
			return mVPadEnabled && isABEnabled();
		case EmuVirtualPad.ITEM_X:
		case EmuVirtualPad.ITEM_Y:
			return mVPadEnabled && isXYEnabled();
		case EmuVirtualPad.ITEM_YB:
			return mVPadEnabled && isYBEnabled();
		case EmuVirtualPad.ITEM_QUICK_SAVE:
			return mQuickSaveEnabled;
		case EmuVirtualPad.ITEM_QUICK_LOAD:
			return mQuickLoadEnabled;
		case EmuVirtualPad.ITEM_FAST_FORWARD:
			return mFastForwardEnabled;
		default:
			return true;
		}
	}

	/**
	 * Gives the item the size step (-2 smallest .. 2 largest). It keeps its top left corner, the
	 * menu button its top right one, and stays inside the frame.
	 */
	public void setSize(int itemIndex, int size) {
		mSizes[itemIndex] = size;
		if (BASE_W[itemIndex] == 0)
			return;
		Rect rect = mRects[itemIndex];
		int w = getItemWidth(itemIndex, size) * mUnit;
		int h = getItemHeight(itemIndex, size) * mUnit;
		if (itemIndex == EmuVirtualPad.ITEM_MENU)
			rect.left = rect.right - w;
		else
			rect.right = rect.left + w;
		rect.bottom = rect.top + h;
		reviseRect(mWidth, mHeight, rect);
		updateAB();
		updateYB();
	}

	/** The size the current orientation's default layout is made with */
	public int getVPadSize() {
		return mVPadSize;
	}

	/** Puts every item back in its default place with the given size step, the size kept for this orientation */
	public void restoreDefault(Context context, int size) {
		mVPadSize = size;
		EmuPreferences.setInt(context, mLandscape ? PREF_VPAD_SIZE_LANDSCAPE : PREF_VPAD_SIZE_PORTRAIT, size);
		setDefaultLayout();
	}

	/** Places A+B between A and B */
	public void updateAB() {
		placeBetween(mRects[EmuVirtualPad.ITEM_AB], mRects[EmuVirtualPad.ITEM_A], mRects[EmuVirtualPad.ITEM_B]);
	}

	/** Places Y+B between Y and B */
	public void updateYB() {
		placeBetween(mRects[EmuVirtualPad.ITEM_YB], mRects[EmuVirtualPad.ITEM_Y], mRects[EmuVirtualPad.ITEM_B]);
	}

	public boolean isVpadEnabled() {
		return mVPadEnabled;
	}

	public void setVPadEnabled(boolean enabled) {
		mVPadEnabled = enabled;
	}

	public boolean isQuickSaveEnabled() {
		return mQuickSaveEnabled;
	}

	public void setQuickSaveEnabled(boolean enabled) {
		mQuickSaveEnabled = enabled;
	}

	public boolean isQuickLoadEnabled() {
		return mQuickLoadEnabled;
	}

	public void setQuickLoadEnabled(boolean enabled) {
		mQuickLoadEnabled = enabled;
	}

	public boolean isFastForwardEnabled() {
		return mFastForwardEnabled;
	}

	public void setFastForwardEnabled(boolean enabled) {
		mFastForwardEnabled = enabled;
	}

	public boolean isLREnabled() {
		return HAS_LR;
	}

	public boolean isABEnabled() {
		return mABEnabled;
	}

	public boolean isXYEnabled() {
		return HAS_XY;
	}

	public boolean isYBEnabled() {
		return HAS_XY;
	}

	/** One layout unit, in pixels */
	public int getLayoutUnit() {
		return mUnit;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public float getDensity() {
		return mDensity;
	}

	/** Saves the layout of the current orientation */
	public void saveLayout(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(mVPadEnabled ? 1 : 0).append(',').append(mQuickSaveEnabled ? 1 : 0).append(',')
				.append(mQuickLoadEnabled ? 1 : 0).append(',').append(mFastForwardEnabled ? 1 : 0);
		for (int idx = 0; idx < EmuVirtualPad.ITEM_COUNT; idx++) {
			Rect rect = mRects[idx];
			sb.append(',').append(rect.left).append(',').append(rect.top).append(',').append(rect.right)
					.append(',').append(rect.bottom).append(',').append(mSizes[idx]);
		}
		getPref(context).edit().putString(getLayoutKey(), sb.toString()).commit();
	}

	/** Moves the rect by as little as it takes to lie inside w x h (from the left top when it is larger) */
	public static void reviseRect(int w, int h, Rect rect) {
		if (rect.right > w)
			rect.offset(w - rect.right, 0);
		if (rect.left < 0)
			rect.offset(-rect.left, 0);
		if (rect.bottom > h)
			rect.offset(0, h - rect.bottom);
		if (rect.top < 0)
			rect.offset(0, -rect.top);
	}

	/**
	 * Snaps the rect to the grid of the unit. The game screen keeps its size (the picture's) and
	 * moves its corner to the nearest grid point; other items snap each edge, at least one unit.
	 */
	public static void trim(Rect rect, int unit, int itemIndex) {
		if (itemIndex == EmuVirtualPad.ITEM_SCREEN) {
			rect.offsetTo(snap(rect.left, unit), snap(rect.top, unit));
			return;
		}
		rect.left = snap(rect.left, unit);
		rect.top = snap(rect.top, unit);
		rect.right = Math.max(snap(rect.right, unit), rect.left + unit);
		rect.bottom = Math.max(snap(rect.bottom, unit), rect.top + unit);
	}

	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE);
		EmuPreferences.setDefInt(context, PREF_VPAD_SIZE_LANDSCAPE, DEF_VPAD_SIZE);
		EmuPreferences.setDefBoolean(context, PREF_ENABLE_AB, DEF_ENABLE_AB);
	}

	private static int snap(int value, int unit) {
		return Math.round((float) value / unit) * unit;
	}

	private static SharedPreferences getPref(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private String getLayoutKey() {
		return mLandscape ? KEY_LAYOUT_LANDSCAPE : KEY_LAYOUT_PORTRAIT;
	}

	private static int getItemWidth(int itemIndex, int size) {
		return BASE_W[itemIndex] + size * STEP_W[itemIndex];
	}

	private static int getItemHeight(int itemIndex, int size) {
		return BASE_H[itemIndex] + size * STEP_H[itemIndex];
	}

	/** The saved layout of the current orientation, or the default one when none is saved */
	private void loadLayout(Context context) {
		mVPadSize = EmuPreferences.getInt(context,
				mLandscape ? PREF_VPAD_SIZE_LANDSCAPE : PREF_VPAD_SIZE_PORTRAIT, DEF_VPAD_SIZE);
		String saved = getPref(context).getString(getLayoutKey(), null);
		String[] values = (saved != null) ? saved.split(",") : new String[0];
		if (values.length != 4 + EmuVirtualPad.ITEM_COUNT * 5) {
			mVPadEnabled = true;
			mQuickSaveEnabled = true;
			mQuickLoadEnabled = true;
			mFastForwardEnabled = true;
			setDefaultLayout();
			return;
		}
		int[] v = new int[values.length];
		for (int i = 0; i < values.length; i++)
			v[i] = Integer.parseInt(values[i]);
		mVPadEnabled = v[0] != 0;
		mQuickSaveEnabled = v[1] != 0;
		mQuickLoadEnabled = v[2] != 0;
		mFastForwardEnabled = v[3] != 0;
		for (int idx = 0; idx < EmuVirtualPad.ITEM_COUNT; idx++) {
			int i = 4 + idx * 5;
			mRects[idx].set(v[i], v[i + 1], v[i + 2], v[i + 3]);
			mSizes[idx] = v[i + 4];
		}
		reviseAll();
	}

	private void reviseAll() {
		for (int idx = 0; idx < EmuVirtualPad.ITEM_COUNT; idx++)
			reviseRect(mWidth, mHeight, mRects[idx]);
		updateAB();
		updateYB();
	}

	/** Places the item at (left, top) in layout units with the size of its size step */
	private void place(int itemIndex, int left, int top) {
		int size = mSizes[itemIndex];
		mRects[itemIndex].set(left * mUnit, top * mUnit, (left + getItemWidth(itemIndex, size)) * mUnit,
				(top + getItemHeight(itemIndex, size)) * mUnit);
	}

	private int w(int itemIndex) {
		return getItemWidth(itemIndex, mSizes[itemIndex]);
	}

	private int h(int itemIndex) {
		return getItemHeight(itemIndex, mSizes[itemIndex]);
	}

	/**
	 * The default layout for the frame and the vpad size: the menu button at the top right with
	 * quick save, quick load and fast forward to its left; the d-pad at the left and A/B at the
	 * right near the bottom, Select/Start at the bottom centre, L/R above the pad (portrait) or
	 * below the top row (landscape); the game screen 3:2, under the top row in portrait, as
	 * large as the height allows in landscape.
	 */
	private void setDefaultLayout() {
		for (int idx = 0; idx < EmuVirtualPad.ITEM_COUNT; idx++)
			mSizes[idx] = mVPadSize;
		int cols = mWidth / mUnit;
		int rows = mHeight / mUnit;

		// Menu button, pinned to the frame's top right corner
		int menuW = w(EmuVirtualPad.ITEM_MENU) * mUnit;
		mRects[EmuVirtualPad.ITEM_MENU].set(mWidth - menuW, 0, mWidth, h(EmuVirtualPad.ITEM_MENU) * mUnit);
		int topRow = Math.max(h(EmuVirtualPad.ITEM_MENU), h(EmuVirtualPad.ITEM_QUICK_SAVE));
		int x = cols - w(EmuVirtualPad.ITEM_MENU) - 1 - w(EmuVirtualPad.ITEM_FAST_FORWARD);
		place(EmuVirtualPad.ITEM_FAST_FORWARD, x, 0);
		x -= w(EmuVirtualPad.ITEM_QUICK_LOAD);
		place(EmuVirtualPad.ITEM_QUICK_LOAD, x, 0);
		x -= w(EmuVirtualPad.ITEM_QUICK_SAVE);
		place(EmuVirtualPad.ITEM_QUICK_SAVE, x, 0);

		// Bottom: Select / Start, the d-pad and A / B
		int selTop = rows - 1 - h(EmuVirtualPad.ITEM_SELECT);
		place(EmuVirtualPad.ITEM_SELECT, cols / 2 - w(EmuVirtualPad.ITEM_SELECT), selTop);
		place(EmuVirtualPad.ITEM_START, cols / 2, selTop);
		int padBottom = mLandscape ? rows - 1 : selTop - 1;
		int padTop = padBottom - h(EmuVirtualPad.ITEM_DPAD);
		place(EmuVirtualPad.ITEM_DPAD, 1, padTop);
		// A stays below the top row, which a short landscape frame could bring it into
		int aLeft = cols - 1 - w(EmuVirtualPad.ITEM_A);
		int aTop = Math.max(padTop, topRow);
		place(EmuVirtualPad.ITEM_A, aLeft, aTop);
		int bLeft = aLeft - w(EmuVirtualPad.ITEM_B);
		place(EmuVirtualPad.ITEM_B, bLeft, padBottom - h(EmuVirtualPad.ITEM_B));
		place(EmuVirtualPad.ITEM_X, aLeft - w(EmuVirtualPad.ITEM_X), aTop);
		place(EmuVirtualPad.ITEM_Y, bLeft - w(EmuVirtualPad.ITEM_Y), padBottom - h(EmuVirtualPad.ITEM_B));

		// L / R, and the game screen
		int lrTop;
		int screenW;
		int screenH;
		if (mLandscape) {
			lrTop = topRow + 1;
			screenH = mHeight;
			screenW = screenH * 3 / 2;
			if (screenW > mWidth) {
				screenW = mWidth;
				screenH = screenW * 2 / 3;
			}
			int screenTop = (mHeight - screenH) / 2;
			mRects[EmuVirtualPad.ITEM_SCREEN].set((mWidth - screenW) / 2, screenTop, (mWidth + screenW) / 2, screenTop + screenH);
		} else {
			lrTop = padTop - 1 - h(EmuVirtualPad.ITEM_L);
			screenW = mWidth;
			screenH = screenW * 2 / 3;
			if (lrTop > topRow && (topRow * mUnit + screenH) > lrTop * mUnit) {
				screenH = (lrTop - topRow) * mUnit;
				screenW = screenH * 3 / 2;
			}
			int screenLeft = (mWidth - screenW) / 2;
			mRects[EmuVirtualPad.ITEM_SCREEN].set(screenLeft, topRow * mUnit, screenLeft + screenW, topRow * mUnit + screenH);
		}
		place(EmuVirtualPad.ITEM_L, 1, lrTop);
		place(EmuVirtualPad.ITEM_R, cols - 1 - w(EmuVirtualPad.ITEM_R), lrTop);

		reviseAll();
	}

	/** A square half as wide as the smaller of the two buttons, centred between their centres */
	private static void placeBetween(Rect rect, Rect button1, Rect button2) {
		int cx = (button1.centerX() + button2.centerX()) / 2;
		int cy = (button1.centerY() + button2.centerY()) / 2;
		int half = Math.min(button1.width(), button2.width()) / 4;
		rect.set(cx - half, cy - half, cx + half, cy + half);
	}
}
