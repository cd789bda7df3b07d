package com.dormevex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dormevex.johngbalite.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * The game view inside the frame: draws the 240x160 picture the core renders into the texture
 * buffer in the game screen's rect of EmuLayout, and the virtual pad over it. Touches on the pad
 * give the GBA key bits of getKeyState; the pad's menu button opens EmuActivity's menu.
 */
public class EmuView extends View {
	public static final int SCREEN_WIDTH = 240;
	public static final int SCREEN_HEIGHT = 160;

	/** With pad2 enabled the pad plays the second player, whose keys lie above this shift */
	public static final int PAD2_SHIFT = 16;

	/** Bilinear filtering of the picture when it is scaled; 0 for none */
	public static final int PREF_SMOOTHING = R.string.pref_key_graphics_smoothing;
	public static final int DEF_SMOOTHING = 1;

	private Handler mHandler = null;
	private EmuLayout mLayout = null;
	private EmuVirtualPad mVPad = null;
	private View mMenuButton = null;

	// Picture
	private ByteBuffer mTexBuf = ByteBuffer.allocateDirect(
			SCREEN_WIDTH * SCREEN_HEIGHT * 2).order(ByteOrder.nativeOrder());
	private ShortBuffer mTexShorts = mTexBuf.asShortBuffer();
	private short[] mShorts = new short[SCREEN_WIDTH * SCREEN_HEIGHT];
	private int[] mPixels = new int[SCREEN_WIDTH * SCREEN_HEIGHT];
	private Bitmap mBitmap = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT,
			Bitmap.Config.ARGB_8888);
	private Paint mPaint = new Paint();

	// Pad state
	/** For each touching pointer id, the item it presses (-1 none) */
	private SparseIntArray mPointerItems = new SparseIntArray();
	/** For each touching pointer id, the d-pad directions it presses */
	private SparseIntArray mPointerDpad = new SparseIntArray();
	private boolean mVPadEnabled = true;
	private boolean mPad2Enabled = false;
	private boolean mToggleLR = false;
	private int mLatchedLR = 0;
	private int mTurbo = 0;
	private boolean mTurboPhase = false;
	private float mSpeed = 1.0f;

	public EmuView(Context context, FrameLayout frame, Handler handler,
			EmuLayout layout, boolean pad2Enabled) {
		super(context);
		mHandler = handler;
		mLayout = layout;
		mPad2Enabled = pad2Enabled;
		mVPad = new EmuVirtualPad(context, layout);

		frame.addView(this, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		mMenuButton = new View(context);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_MENU);
			}
		});
		frame.addView(mMenuButton, new FrameLayout.LayoutParams(0, 0));
	}

	/** Reads the preferences and loads the pad */
	public void init(Context context) {
		mPaint.setFilterBitmap(EmuPreferences.getInt(context, PREF_SMOOTHING,
				DEF_SMOOTHING) != 0);
		mVPad.init(context);
	}

	public void uninit() {
		reset();
		mVPad.uninit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The frame has a new size: EmuActivity lays the game out again
		mHandler.sendEmptyMessage(EmuActivity.HANDLER_NEED_UPDATE_SIZE);
	}

	/** Places the menu button on the layout's menu rect and draws again */
	public void updateLayout() {
		Rect rect = mLayout.getItemRect(EmuVirtualPad.ITEM_MENU);
		if (rect != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					rect.width(), rect.height());
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.leftMargin = rect.left;
			params.topMargin = rect.top;
			mMenuButton.setLayoutParams(params);
		}
		invalidate();
	}

	/** The view the menu pops up from */
	public View getMenuButton() {
		return mMenuButton;
	}

	/** The buffer the core renders into: 240x160 RGB565 */
	public ByteBuffer getTexBuf() {
		return mTexBuf;
	}

	/** Takes the frame the core rendered into the texture buffer (emulation thread) */
	public void requestDrawFrame() {
		mTexShorts.clear();
		mTexShorts.get(mShorts);
		for (int i = 0; i < mShorts.length; i++) {
			int c = mShorts[i];
			int r = (c >> 11) & 0x1F;
			int g = (c >> 5) & 0x3F;
			int b = c & 0x1F;
			mPixels[i] = 0xFF000000 | ((r << 3 | r >> 2) << 16)
					| ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
		}
		synchronized (mBitmap) {
			mBitmap.setPixels(mPixels, 0, SCREEN_WIDTH, 0, 0, SCREEN_WIDTH,
					SCREEN_HEIGHT);
		}
		postInvalidate();
	}

	/** Draws again with the current picture */
	public void requestRender() {
		invalidate();
	}

	/** A copy of the current picture */
	public Bitmap createScreenBitmap() {
		synchronized (mBitmap) {
			return mBitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);

		Rect rect = mLayout.getItemRect(EmuVirtualPad.ITEM_SCREEN);
		if (rect != null) {
			synchronized (mBitmap) {
				canvas.drawBitmap(mBitmap, null, rect, mPaint);
			}
		}

		mVPad.draw(canvas, getPressedItems(), mVPadEnabled);
	}

	private synchronized int getPressedItems() {
		int pressed = 0;
		for (int i = 0; i < mPointerItems.size(); i++) {
			int item = mPointerItems.valueAt(i);
			if (item >= 0)
				pressed |= 1 << item;
		}
		if (mToggleLR) {
			if ((mLatchedLR & EmuKeyPad.KEY_L) != 0)
				pressed |= 1 << EmuVirtualPad.ITEM_L;
			if ((mLatchedLR & EmuKeyPad.KEY_R) != 0)
				pressed |= 1 << EmuVirtualPad.ITEM_R;
		}
		if (mSpeed != 1.0f)
			pressed |= 1 << EmuVirtualPad.ITEM_FAST_FORWARD;
		return pressed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		synchronized (this) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				onPointer(event, event.getActionIndex(), true);
				break;

			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getPointerCount(); i++)
					onPointer(event, i, false);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				mPointerItems.delete(event.getPointerId(event.getActionIndex()));
				mPointerDpad.delete(event.getPointerId(event.getActionIndex()));
				break;

			case MotionEvent.ACTION_CANCEL:
				mPointerItems.clear();
				mPointerDpad.clear();
				break;
			}
		}
		invalidate();
		return true;
	}

	/**
	 * A pointer that went down on the d-pad steers it wherever it moves; another one presses
	 * the item it is on. Function buttons act when touched down on.
	 */
	private void onPointer(MotionEvent event, int index, boolean down) {
		int id = event.getPointerId(index);
		int x = (int) event.getX(index);
		int y = (int) event.getY(index);
		int prevItem = down ? -1 : mPointerItems.get(id, -1);

		int item;
		if (!down && prevItem == EmuVirtualPad.ITEM_DPAD)
			item = EmuVirtualPad.ITEM_DPAD;
		else
			item = mVPad.getItem(x, y, mVPadEnabled);
		mPointerItems.put(id, item);
		mPointerDpad.put(id, item == EmuVirtualPad.ITEM_DPAD ? mVPad
				.getDpadKeys(x, y) : 0);

		if (item == prevItem || item < 0)
			return;
		mVPad.vibrate();

		switch (item) {
		case EmuVirtualPad.ITEM_QUICK_SAVE:
			if (down)
				mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_QUICK_SAVE);
			break;
		case EmuVirtualPad.ITEM_QUICK_LOAD:
			if (down)
				mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_QUICK_LOAD);
			break;
		case EmuVirtualPad.ITEM_FAST_FORWARD:
			if (down)
				mHandler.sendEmptyMessage(EmuKeyPad.HANDLER_FAST_FORWARD);
			break;
		case EmuVirtualPad.ITEM_L:
			mLatchedLR ^= EmuKeyPad.KEY_L;
			break;
		case EmuVirtualPad.ITEM_R:
			mLatchedLR ^= EmuKeyPad.KEY_R;
			break;
		}
	}

	private static int getItemKeys(int item) {
		switch (item) {
		case EmuVirtualPad.ITEM_A:
			return EmuKeyPad.KEY_A;
		case EmuVirtualPad.ITEM_B:
			return EmuKeyPad.KEY_B;
		case EmuVirtualPad.ITEM_AB:
			return EmuKeyPad.KEY_A | EmuKeyPad.KEY_B;
		case EmuVirtualPad.ITEM_START:
			return EmuKeyPad.KEY_START;
		case EmuVirtualPad.ITEM_SELECT:
			return EmuKeyPad.KEY_SELECT;
		case EmuVirtualPad.ITEM_L:
			return EmuKeyPad.KEY_L;
		case EmuVirtualPad.ITEM_R:
			return EmuKeyPad.KEY_R;
		default:
			return 0;
		}
	}

	/**
	 * GBA key bits of the touches for the next frame: turbo keys are on every other frame, and
	 * with the L/R toggle L and R stay pressed from one touch to the next
	 */
	public synchronized int getKeyState() {
		mTurboPhase = !mTurboPhase;

		int keys = 0;
		for (int i = 0; i < mPointerItems.size(); i++) {
			keys |= getItemKeys(mPointerItems.valueAt(i));
			keys |= mPointerDpad.valueAt(i);
		}
		if (mToggleLR) {
			keys &= ~(EmuKeyPad.KEY_L | EmuKeyPad.KEY_R);
			keys |= mLatchedLR;
		}
		if (!mTurboPhase)
			keys &= ~mTurbo;

		return mPad2Enabled ? keys << PAD2_SHIFT : keys;
	}

	/** Releases every touch and the toggled L/R */
	public synchronized void reset() {
		mPointerItems.clear();
		mPointerDpad.clear();
		mLatchedLR = 0;
		postInvalidate();
	}

	public void onPause() {
		reset();
	}

	public void onResume() {
		requestRender();
	}

	public synchronized void setVPadEnabled(boolean enabled) {
		mVPadEnabled = enabled;
		if (!enabled)
			reset();
		postInvalidate();
	}

	/** The keys in turboKey (GBA bits) pulse while touched */
	public synchronized void setTurbo(int turboKey) {
		mTurbo = turboKey;
	}

	/** L and R stay pressed until touched again */
	public synchronized void setEnableToggleLR(boolean enable) {
		mToggleLR = enable;
		mLatchedLR = 0;
		postInvalidate();
	}

	public synchronized void setPad2Enabled(boolean enabled) {
		mPad2Enabled = enabled;
	}

	/** The fast forward button shows pressed while the speed is not 1.0 */
	public void setSpeed(float speed) {
		mSpeed = speed;
		postInvalidate();
	}

	/** Set default preferences */
	public static void setDefaultPreferences(Context context) {
		EmuPreferences.setDefInt(context, PREF_SMOOTHING, DEF_SMOOTHING);
	}
}
