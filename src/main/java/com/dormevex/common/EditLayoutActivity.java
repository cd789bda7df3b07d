/*
 * Full-screen editor where the user drags the virtual pad items over a grid and changes their size
 * and visibility, then saves the result. The activity holds one EmuLayout, which owns every item
 * rectangle, and one LayoutView, which draws the items and turns touches into moves. A long press
 * or the menu-size option sets LayoutView.mLongClickItem and opens the context menu, whose choice
 * resizes that item and clears it. An invisible view pinned to the top-right corner, sized like
 * the menu item, opens the popup menu when tapped and anchors it. Nothing is written to storage
 * until Save calls EmuLayout.saveLayout.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.dormevex.johngbalite.R;

public class EditLayoutActivity extends Activity
{
	/**
	 * Opacity applied to item borders, fills and labels: 255 * 0.6 gives an alpha of 153.
	 */
	public static final float VPAD_ALPHA = 0.6f;
    /**
     * Intent extra holding an ActivityInfo screen orientation; portrait is used when it is absent.
     */
    public static final String INTENT_ORIENTATION = "Orientation";
    /**
     * String resource ids used as preference keys, read in loadPreferences.
     */
    public static final int PREF_MAIN_FULLSCREEN = R.string.pref_key_other_fullscreen;
    public static final int PREF_HIDE_NAVBAR = R.string.pref_key_other_hide_navbar;

    /**
     * Both default to true and are replaced by the stored preferences in onCreate before
     * setFullScreen first runs.
     */
    private boolean mFullscreen = true;
    private boolean mHideNavBar = true;
	private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    private EmuLayout mLayout = null;
    private FrameLayout mFrame = null;
	private LayoutView mView = null;
	/**
	 * Transparent click target and popup anchor; it is only added to the frame by
	 * updateMenuButtonLayout.
	 */
	private View mDummyView = null;

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart()
	{
		super.onStart();
		// The Enhance lifecycle hooks in this class sit between START_INJECTION and END_INJECTION
		// markers.
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStart(this);
		InjectionUtils.END_INJECTION();
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStop()
	{
		super.onStop();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStop(this);
		InjectionUtils.END_INJECTION();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause()
	{
		InjectionUtils.START_INJECTION();
		Enhance.onActivityPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
	}

	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		// Preferences must be read before setFullScreen below, or the defaults would decide the
		// window flags.
		loadPreferences();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.edit_layout);
		mFrame = (FrameLayout)findViewById(R.id.FrameLayout_main);

		Intent intent = getIntent();
	    // An explicit extra overrides the portrait default held in mOrientation.
	    mOrientation = intent.getIntExtra(INTENT_ORIENTATION, mOrientation);

	    if (EmuEnvironment.isAdSupportedPlatform(this) == false)
	    {
	        View adView = findViewById(R.id.adViewDummy);
	        if (adView != null)
	        {
	            adView.setVisibility(View.GONE);
	        }
	    }

		setRequestedOrientation(mOrientation);
		// EmuLayout must be created and given the density before LayoutView is built, because the
		// LayoutView constructor asks it which buttons exist and text items size their font from
		// its density.
		mLayout = new EmuLayout(this, 5);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mLayout.init(metrics.density);

		mView = new LayoutView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		mFrame.addView(mView, params);
		// Registering lets openContextMenu(mView) work for both long presses and the menu-size
		// option.
		registerForContextMenu(mView);
		mDummyView = new View(this);
		mDummyView.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                showPopupMenu();
            }
		});
		// Applied once here; onWindowFocusChanged and the listener below apply it again when the
		// system bars come back.
		setFullScreen();

        if (EmuEnvironment.isHoneycombOrLater())
        {
            // node
            //  trigger while Immersive mode is enabled. and return 0 if nav is displayed.
            mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
            {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // A visibility of 0 means the bars are showing again, so the hidden state is
                    // restored when the user chose to hide the navigation bar.
                    if (mHideNavBar && visibility == 0)
                    {
                        setFullScreen();
                    }
                }
            });
        }
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onResume()
	{
		super.onResume();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResume(this);
		InjectionUtils.END_INJECTION();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onDestroy()
	{
		InjectionUtils.START_INJECTION();
		Enhance.onActivityDestroy(this);
		InjectionUtils.END_INJECTION();
		super.onDestroy();
	}

	@Override
	@Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);
	}

    @SuppressLint("NewApi")
    private void setFullScreen()
    {
        // FLAG_FULLSCREEN only hides the status bar; the navigation bar is handled separately
        // below.
        if (mFullscreen)
        {
            // node: hide status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Sticky immersive mode needs KitKat; on older devices only the fullscreen flag, if any,
        // applies.
        if (mHideNavBar && EmuEnvironment.isKitkatOrLater())
        {
            // node: hide Nav bar and enable Immersive mode which is avairable KitKat or later.
            mFrame.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent)
	{
		InjectionUtils.START_INJECTION();
		// Broadcasts with this action go to Enhance.emulateBroadcastReceive and are never passed
		// to the system; all others are sent normally.
		if ("com.fgl.INVOKE".equals(intent.getAction()))
		{
			Enhance.emulateBroadcastReceive(this, intent);
		}
		else
		{
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(intent);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
	    // Regaining focus, for example after a dialog or popup closes, re-applies the full-screen
	    // flags.
	    if (hasFocus)
	    {
	        setFullScreen();
	    }
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void startActivity(Intent intent)
	{
		InjectionUtils.START_INJECTION();
		// The activity is started only when Enhance.interceptIntent returns false.
		if (!Enhance.interceptIntent(this, intent))
		{
			InjectionUtils.END_INJECTION();
			super.startActivity(intent);
		}
	}

    private void loadPreferences()
    {
        // The current field values act as defaults when a preference is missing.
        mFullscreen = EmuPreferences.getBoolean(this, PREF_MAIN_FULLSCREEN, mFullscreen);
        mHideNavBar = EmuPreferences.getBoolean(this, PREF_HIDE_NAVBAR, mHideNavBar);
    }

	@Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so Back never closes the editor; it opens the menu,
        // and leaving goes through Save or Cancel.
        Enhance.onActivityBackPressed(this);

        showPopupMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Clearing first lets this method refill the same menu more than once, as showPopupMenu
        // does for each popup, without duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.editlayout, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shared by the options menu and the popup menu; ids not listed fall through and still
        // report the event as handled.
        switch (item.getItemId())
        {
            case R.id.menu_editlayout_reset:
                onReset();
                break;
            case R.id.menu_editlayout_items:
                onItems();
                break;
            case R.id.menu_editlayout_menu_button_size:
                onMenuItemSize();
                break;
            case R.id.menu_editlayout_save:
                onSave();
                break;
            case R.id.menu_editlayout_cancel:
                // Cancel finishes without calling saveLayout, so edits made in this session are
                // not written.
                finish();
                break;
        }
        return true;
    }

	/**
	 * Keeps the dummy view the same size as the menu item after a layout change or resize. Gravity
	 * puts it in the frame's top-right corner, not at the rect's coordinates. It is removed before
	 * being added again because a View can have only one parent. Nothing changes when the menu
	 * item has no rect.
	 */
	private void updateMenuButtonLayout()
	{
	    Rect rect = mView.mMenuItem.getRect();
	    if (rect != null)
	    {
            mFrame.removeView(mDummyView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            mFrame.addView(mDummyView, params);
	    }
	}

	@SuppressLint("NewApi")
    private void showPopupMenu()
	{
        // Before Honeycomb there is no PopupMenu, so MenuKeyEventSender is run instead.
        if (EmuEnvironment.isHoneycombOrLater() == false)
        {
            new MenuKeyEventSender().execute();
        }
        else
        {
            PopupMenu popup = new PopupMenu(this, mDummyView);
            // The popup is filled through onPrepareOptionsMenu and its clicks go to
            // onOptionsItemSelected, so both menus offer the same items and take one code path.
            this.onPrepareOptionsMenu(popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    return EditLayoutActivity.this.onOptionsItemSelected(item);
                }
            });
            popup.show();
        }
	}

	private void showResetDialog()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_editlayout_reset);

		// Size steps passed to EmuLayout.restoreDefault, in the same order as the labels below:
		// index 0 is -2 (smallest), index 2 is 0 (normal).
		final int[] sizePreset = {
		        -2, -1, 0, 1, 2
		};
	    final String[] sizePresetStrings = {
                getString(R.string.menu_editlayout_button_smallest),
                getString(R.string.menu_editlayout_button_small),
                getString(R.string.menu_editlayout_button_normal),
                getString(R.string.menu_editlayout_button_large),
                getString(R.string.menu_editlayout_button_largest)
        };

	    // Preselects the entry that matches the current pad size; for example a size of 1 selects
	    // index 3, "large". A size outside the presets keeps index 2, "normal".
	    int selectedIdx = 2;
        for (int idx = 0; idx < sizePreset.length; idx++)
        {
            if (mLayout.getVPadSize() == sizePreset[idx])
            {
                selectedIdx = idx;
                break;
            }
        }

		dialog.setTitle(R.string.menu_editlayout_button_title);
		dialog.setSingleChoiceItems(sizePresetStrings, selectedIdx, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
			    // Restoring defaults can move the menu item, so the dummy view is refitted after
			    // the redraw is requested.
			    mLayout.restoreDefault(EditLayoutActivity.this, sizePreset[which]);
				mView.invalidate();
				updateMenuButtonLayout();
				d.dismiss();
			}
		});
		dialog.setNegativeButton(getString(R.string.button_cancel), null);
		dialog.show();
	}

    private void onItems()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.menu_editlayout_items);
        // The order of these flags must match the entries of title_array_editlayout_items and the
        // switch cases below: pad, quick save, quick load, fast forward.
        boolean[] check = { mLayout.isVpadEnabled(), mLayout.isQuickSaveEnabled(), mLayout.isQuickLoadEnabled(), mLayout.isFastForwardEnabled() };
        dialog.setMultiChoiceItems(R.array.title_array_editlayout_items, check, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface d, int which, boolean isChecked)
            {
                // Each toggle changes mLayout at once and redraws; the change is kept only if Save
                // is chosen later.
                switch (which)
                {
                    case 0:
                        mLayout.setVPadEnabled(isChecked);
                        break;
                    case 1:
                        mLayout.setQuickSaveEnabled(isChecked);
                        break;
                    case 2:
                        mLayout.setQuickLoadEnabled(isChecked);
                        break;
                    case 3:
                        mLayout.setFastForwardEnabled(isChecked);
                        break;
                }
                mView.invalidate();
            }
        });
        dialog.setNegativeButton(getString(R.string.button_close), null);
        dialog.show();
    }

	private void onReset()
	{
        showResetDialog();
    }

	private void onSave()
	{
		// Persists the in-memory layout, then closes the editor.
		mView.saveLayout();
		finish();
	}

	private void onMenuItemSize()
	{
		// Aims the shared size context menu at the menu item, the same way a long press aims it at
		// the item held.
		mView.mLongClickItem = mView.mMenuItem;
		openContextMenu(mView);
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Without a target item the menu is left as super built it; the size menu is offered only
        // when mLongClickItem is set.
        if (mView.mLongClickItem != null)
        {
	        menu.clear();
	        getMenuInflater().inflate(R.menu.editlayout_button, menu);
	        menu.setHeaderTitle(R.string.menu_editlayout_button_title);
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    if (mView.mLongClickItem != null)
	    {
    	    // Any item not listed, which includes "normal", leaves the size at 0.
    	    int size = 0;
    		switch (item.getItemId())
    		{
    		case R.id.menu_editlayout_button_smallest:
    			size = -2;
    			break;
    		case R.id.menu_editlayout_button_small:
    			size = -1;
    			break;
    		case R.id.menu_editlayout_button_large:
    			size = 1;
    			break;
    		case R.id.menu_editlayout_button_largest:
    			size = 2;
    			break;
    		}
    		mView.mLongClickItem.setSize(size);
    		// Only the menu item has a dummy view whose size follows it.
    		if (mView.mLongClickItem == mView.mMenuItem)
    		{
    			updateMenuButtonLayout();
    		}
    		// Clearing the target closes the cycle, so a later context menu with no target shows
    		// no size items.
    		mView.mLongClickItem = null;
    		mView.invalidate();
	    }
	    return true;
	}

	/**
	 * Draws the layout grid and every item, and turns single-finger touches into grid-snapped
	 * moves and long presses on the items.
	 */
	private class LayoutView extends View
	{
		/**
		 * Sized for every possible item; buttons this layout lacks leave trailing null slots, so
		 * each loop checks for null. Array order sets priority: the first item is hit-tested first
		 * and drawn last, on top.
		 */
		private LayoutItem[] mItems = new LayoutItem[EmuVirtualPad.ITEM_COUNT];
	    private LayoutItem mMenuItem = null;
	    private LayoutItem mGameFrameItem = null;
	    /**
	     * Item currently held by the finger, or null; while set, new presses are ignored.
	     */
	    private LayoutItem mPushedItem = null;
	    private Paint mPaintLines = new Paint();
	    /**
	     * True while a press on a resizable item may still become a long press; moving by a grid
	     * step or finishing the long press clears it.
	     */
	    private boolean mLongClickCheck = true;
	    /**
	     * Rect and touch point at press time; every move is measured from them, so rounding does
	     * not pile up over many moves.
	     */
	    private Rect mStartRect = null;
	    private int mStartX = 0;
	    private int mStartY = 0;
		/**
		 * Created on the UI thread, so the delayed long-press check runs on it too.
		 */
		private Handler mHandler = new  Handler();
	    /**
	     * Item whose size the context menu will change; set by a long press or by onMenuItemSize.
	     */
	    private LayoutItem mLongClickItem = null;

		private LayoutView(Context context)
		{
			super(context);
	        int index = 0;
			mPaintLines.setColor(Color.DKGRAY);
			mPaintLines.setAlpha(96);

			mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_DPAD, R.drawable.dpad, R.drawable.dpad2, true, true, true);
	        mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_A, R.drawable.a_button, R.drawable.a_button2, true, true, true);
	        mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_B, R.drawable.b_button, R.drawable.b_button2, true, true, true);
	        mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_START, R.drawable.start, R.drawable.start2, true, true, true);
	        mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_SELECT, R.drawable.select, R.drawable.select2, true, true, true);
	        if (mLayout.isLREnabled())
	        {
                mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_L, R.drawable.l_button, R.drawable.l_button2, true, true, true);
                mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_R, R.drawable.r_button, R.drawable.r_button2, true, true, true);
	        }
	        if (mLayout.isABEnabled())
            {
                mItems[index++] = new LayoutItem(EmuVirtualPad.ITEM_AB, Color.GRAY, getString(R.string.msg_editlayout_ab), true, false, false);
            }
	        if (mLayout.isXYEnabled())
	        {
    	        mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_X, R.drawable.x_button, R.drawable.x_button2, true, true, true);
    	        mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_Y, R.drawable.y_button, R.drawable.y_button2, true, true, true);
	        }
            if (mLayout.isYBEnabled())
            {
                mItems[index++] = new LayoutItem(EmuVirtualPad.ITEM_YB, Color.GRAY, getString(R.string.msg_editlayout_yb), true, false, false);
            }
            mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_QUICK_SAVE, R.drawable.save_button, 0, true, true, true);
            mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_QUICK_LOAD, R.drawable.load_button, 0, true, true, true);
            mItems[index++] = new LayoutItem(context, EmuVirtualPad.ITEM_FAST_FORWARD, R.drawable.ff_button, 0, true, true, true);
	        // The menu button can be neither dragged nor resized; it is kept as a field so moves
	        // can avoid it and the dummy view can copy its size.
	        mMenuItem = new LayoutItem(context, EmuVirtualPad.ITEM_MENU, R.drawable.menu, R.drawable.menu2, true, false, false);
	        mItems[index++] = mMenuItem;
	        // The game screen area is added last, so it draws underneath everything. It can be
	        // dragged, but it has no size menu.
	        mGameFrameItem = new LayoutItem(EmuVirtualPad.ITEM_SCREEN, Color.CYAN, getString(R.string.msg_editlayout_screen), true, true, false);
	        mItems[index++] = mGameFrameItem;
		}

		private void saveLayout()
		{
			mLayout.saveLayout(EditLayoutActivity.this);
		}

	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b)
	    {
	        // The layout is rebuilt from the frame's size only when the bounds really change, and
	        // the dummy view is refitted to match.
	        if (changed)
	        {
	            int w = mFrame.getWidth();
	            int h = mFrame.getHeight();
	            mLayout.updateLayout(EditLayoutActivity.this, w, h);
	            updateMenuButtonLayout();
	        }
	    }

	    private void drawLines(Canvas canvas)
	    {
	        int interval = mLayout.getLayoutUnit();
	        int w = mLayout.getWidth();
	        int h = mLayout.getHeight();
	        // Integer division gives the number of grid lines; for example a width of 1080 with a
	        // unit of 40 gives 27 vertical lines, the last at x = 1040.
	        int xMax = w / interval;
	        int yMax = h / interval;

	        // node: vertical line
	        for (int lx = 0; lx < xMax; ++lx)
	        {
	            canvas.drawLine(lx * interval, 0, lx * interval, h, mPaintLines);
	        }

	        // node: horizontal line
	        for (int ly = 0; ly < yMax; ++ly)
	        {
	            canvas.drawLine(0, ly * interval, w, ly * interval, mPaintLines);
	        }
	    }

		@Override
		protected void onDraw(Canvas canvas)
        {
		    drawLines(canvas);

		    // node: draw items in reverse order.
		    for (int idx = mItems.length-1; idx >= 0; --idx)
			{
		        if (mItems[idx] != null)
		        {
		            mItems[idx].draw(canvas);
		        }
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
		    int action = event.getAction();

            // The mask strips the pointer index, so extra-finger events such as
            // ACTION_POINTER_DOWN match no case and are ignored.
            switch (action & MotionEvent.ACTION_MASK)
	        {
	        case MotionEvent.ACTION_DOWN:
	            onDown((int)event.getX(), (int)event.getY());
	            break;

	        case MotionEvent.ACTION_UP:
	            onUp((int)event.getX(), (int)event.getY());
	            break;

	        case MotionEvent.ACTION_MOVE:
	        	onMove((int)event.getX(), (int)event.getY());
	            break;
	        }
			// Returning true for every event keeps the rest of the gesture coming to this view.
			return true;
		}

	    private void onDown(int x, int y)
	    {
	    	if (mPushedItem != null)
	    	{
	    		return;
	    	}
	        for (int idx=0; idx < mItems.length; ++idx)
	        {
	            // Only movable items with a rect can be picked; the first match wins, which is the
	            // topmost drawn item.
	            if ((mItems[idx] != null) && mItems[idx].mMovable && mItems[idx].contains(x, y) && (mItems[idx].getRect() != null))
	            {
	                mStartX = x;
	                mStartY = y;
	                mStartRect = new Rect(mItems[idx].getRect());
	                mPushedItem = mItems[idx];
	                mPushedItem.mPushed = true;
	                mLongClickCheck = false;
	                // Only resizable items start the long-press timer; the others can only be
	                // dragged.
	                if (mPushedItem.mResizable)
	                {
	                    mLongClickCheck = true;
	                    mHandler.postDelayed(new Runnable()
	                    {
	                        @Override
	                        public void run() {
	                            onLongClickCheck();
	                        }
	                    }, ViewConfiguration.getLongPressTimeout());
	                }
	                invalidate();
	                break;
	            }
	        }
	    }

	    /**
	     * Drags the held item by the finger's offset, rounded to whole grid steps. Java's % keeps
	     * the sign of the dividend, so the offset rounds toward zero: with a unit of 8, dx 21
	     * becomes 16 and dx -21 becomes -16. Offsets under one step are ignored, and the first
	     * real step cancels the long press.
	     */
	    private void onMove(int x, int y)
	    {
	    	if (mPushedItem == null)
	    	{
	    		return;
	    	}
	    	Rect rect = mPushedItem.getRect();
    		int dx = x - mStartX;
        	int dy = y - mStartY;
        	dx -= dx % mLayout.getLayoutUnit();
        	dy -= dy % mLayout.getLayoutUnit();
    		if (dx == 0 && dy == 0)
    		{
    			return;
    		}
    		mLongClickCheck = false;

			Rect newRect = new Rect(mStartRect.left + dx, mStartRect.top + dy, mStartRect.right + dx, mStartRect.bottom + dy);
            // The candidate rect is adjusted against the layout width and height before the
            // overlap test, so the test sees the final position.
            EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), newRect);

	    	// Every item but the game screen is kept off the menu button; a move that would
	    	// overlap it is dropped and the item stays where it was.
	    	if (mMenuItem != null && mPushedItem != mGameFrameItem)
	    	{
		        Rect menuRect = mMenuItem.getRect();
		        if (Rect.intersects(newRect, menuRect))
		        {
		        	mLongClickCheck = false;
		        	return;
		        }
	    	}

	    	// The fields are copied into the Rect that getRect returned, rather than replacing it.
	    	rect.left = newRect.left;
	    	rect.right = newRect.right;
	    	rect.top = newRect.top;
	    	rect.bottom = newRect.bottom;

	        // The AB and YB items exist only when enabled and are recomputed whenever a button
	        // they depend on moves.
	        if (mLayout.isABEnabled() && (mPushedItem.mItemIndex == EmuVirtualPad.ITEM_A || mPushedItem.mItemIndex == EmuVirtualPad.ITEM_B))
	        {
	            mLayout.updateAB();
	        }
	        if (mLayout.isYBEnabled() && (mPushedItem.mItemIndex == EmuVirtualPad.ITEM_Y || mPushedItem.mItemIndex == EmuVirtualPad.ITEM_B))
	        {
	            mLayout.updateYB();
	        }
    		invalidate();
	    }

	    /**
	     * On release the held item's rect is trimmed to the grid unit for its item index and
	     * adjusted to the layout bounds again. The dependent AB and YB items are then updated and
	     * the item is let go.
	     */
	    private void onUp(int x, int y)
	    {
	        if (mPushedItem != null)
	        {
	        	Rect rect = mPushedItem.getRect();
	            EmuLayout.trim(rect, mLayout.getLayoutUnit(), mPushedItem.mItemIndex);
	            EmuLayout.reviseRect(mLayout.getWidth(), mLayout.getHeight(), rect);

                if (mLayout.isABEnabled() && (mPushedItem.mItemIndex == EmuVirtualPad.ITEM_A || mPushedItem.mItemIndex == EmuVirtualPad.ITEM_B))
                {
                    mLayout.updateAB();
                }
                if (mLayout.isYBEnabled() && (mPushedItem.mItemIndex == EmuVirtualPad.ITEM_Y || mPushedItem.mItemIndex == EmuVirtualPad.ITEM_B))
                {
                    mLayout.updateYB();
                }
                mPushedItem.mPushed = false;
                mPushedItem = null;
                invalidate();
	        }
	    }

	    /**
	     * Runs after the long-press timeout. It acts only if the same press is still held and has
	     * not moved a grid step: it puts the item back at its start rect, marks it as the menu
	     * target, releases it and opens the size menu. After a release mPushedItem is null, so the
	     * check does nothing.
	     */
	    private void onLongClickCheck()
	    {
	        if (mLongClickCheck && (mPushedItem != null))
	        {
	        	Rect rect = mPushedItem.getRect();
	        	if (rect != null)
	        	{
	        		mLongClickItem = mPushedItem;
	        		mLongClickCheck = false;
		        	rect.left = mStartRect.left;
		        	rect.top = mStartRect.top;
		        	rect.right = mStartRect.right;
		        	rect.bottom = mStartRect.bottom;
		            mPushedItem.mPushed = false;
		            mPushedItem = null;
		            invalidate();
		            openContextMenu(this);
	        	}
	        }
	    }
	}

	/**
	 * One drawable item on the editor: either a bitmap button with an optional pressed image, or a
	 * coloured box with a centred label. Its rect always comes from mLayout by item index.
	 */
	private class LayoutItem
	{
	    private static final int TEXT_SIZE = 14; // dp
	    private static final int COLOR_TEXT = Color.BLUE;
	    private static final int COLOR_LINE = Color.BLUE;
	    private static final int COLOR_LINE2 = Color.RED;

	    private boolean mPushed = false;
		private Bitmap mBitmap1 = null;
		private Bitmap mBitmap2 = null;
		private Rect mRectSrc = null;
		private int mItemIndex = 0;
		private Paint mPaintBitmap = new Paint();
		private Paint mPaintText = new Paint();
		private Paint mPaintLine = new Paint();
		private Paint mPaintBack = new Paint();
		private boolean mMovable = true;
		private boolean mResizable = true;
		private String mText = "";
		private int mTextCenter = 0;

		/**
		 * resId2 may be 0, in which case no pressed image is loaded. Only the border paint gets
		 * the alpha here; the bitmap paint keeps full opacity.
		 */
		private LayoutItem(Context context, int itemIndex, int resId1, int resId2, boolean enableAlpha, boolean movable, boolean resizable)
		{
		    mItemIndex = itemIndex;
		    mMovable = movable;
		    mResizable = resizable;

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// inScaled false keeps the bitmap at its stored pixel size whatever the screen
			// density; it is scaled only when drawn into its rect.
			opt.inScaled = false;

			Resources rs = context.getResources();
			if (resId1 != 0)
			{
				mBitmap1 = BitmapFactory.decodeResource(rs, resId1, opt);
				// The source rect covers the whole bitmap, so drawing stretches all of it into the
				// item's rect.
				mRectSrc = new Rect(0, 0, mBitmap1.getWidth(), mBitmap1.getHeight());
			}
			if (resId2 != 0)
			{
				mBitmap2 = BitmapFactory.decodeResource(rs, resId2, opt);
			}
			mPaintBitmap.setAntiAlias(true);
			mPaintLine.setColor(COLOR_LINE);

			if (enableAlpha)
			{
				mPaintLine.setAlpha((int)((float)255 * VPAD_ALPHA));
			}
		}

		private LayoutItem(int itemIndex, int backcolor, String text, boolean enableAlpha, boolean movable, boolean resizable)
		{
		    mItemIndex = itemIndex;
		    mMovable = movable;
		    mResizable = resizable;
		    mText = text;
	        mPaintBack.setColor(backcolor);
	        mPaintText.setColor(COLOR_TEXT);
	        mPaintLine.setColor(COLOR_LINE);
	        // The text size is scaled by the layout density; for example 14 at density 2.0 gives
	        // 28 px.
	        mPaintText.setTextSize(TEXT_SIZE * mLayout.getDensity());
	        mPaintText.setAntiAlias(true);
	        mPaintText.setTextAlign(Paint.Align.CENTER);

	        if (enableAlpha)
            {
                mPaintBack.setAlpha((int)((float)255 * VPAD_ALPHA));
                mPaintLine.setAlpha((int)((float)255 * VPAD_ALPHA));
                mPaintText.setAlpha((int)((float)255 * VPAD_ALPHA));
            }
	        Paint.FontMetrics metrics = mPaintText.getFontMetrics();
	        // Ascent is negative and descent positive, so this offset moves the baseline down to
	        // centre the text. For example ascent -26 and descent 7 give -(-19 / 2) = 9.5, stored
	        // as 9.
	        mTextCenter = (int) -((metrics.ascent + metrics.descent) / 2);
		}

		private boolean contains(int x, int y)
		{
			Rect rect = getRect();
			if (rect == null)
			{
			    return false;
			}
			return rect.contains(x, y);
		}

		private void draw(Canvas canvas)
		{
	        Rect rectDst = mLayout.getItemRect(mItemIndex);
	        // Items without a rect, with an empty rect, or disabled in the layout are skipped
	        // entirely.
	        if (rectDst == null || rectDst.isEmpty() || mLayout.isItemEnabled(mItemIndex) == false)
	        {
	            return;
	        }

			if (mBitmap1 != null)
			{
			    if (mBitmap2 != null)
			    {
			        // The pressed image shows while the item is held.
			        canvas.drawBitmap(mPushed ? mBitmap2 : mBitmap1, mRectSrc, rectDst, mPaintBitmap);
			    }
			    else
			    {
		            canvas.drawBitmap(mBitmap1, mRectSrc, rectDst, mPaintBitmap);
			    }
			}
            else
            {
                // Items without a bitmap are drawn as a filled box with the label centred on it.
                canvas.drawRect(rectDst, mPaintBack);
                canvas.drawText(mText, rectDst.centerX(), rectDst.centerY() + mTextCenter, mPaintText);
            }

            // node: draw border
            if (mMovable)
            {
                // mPaintLine is per item but shared across draws, so the color is set each time.
                // Red marks the held item; the alpha set at construction is kept.
                int alpha = mPaintLine.getAlpha();
                mPaintLine.setColor( mPushed ? COLOR_LINE2 : COLOR_LINE );
                mPaintLine.setAlpha(alpha);
                canvas.drawLine(rectDst.left, rectDst.top, rectDst.left, rectDst.bottom, mPaintLine);
                canvas.drawLine(rectDst.left, rectDst.bottom, rectDst.right, rectDst.bottom, mPaintLine);
                canvas.drawLine(rectDst.right, rectDst.bottom, rectDst.right, rectDst.top, mPaintLine);
                canvas.drawLine(rectDst.right, rectDst.top, rectDst.left, rectDst.top, mPaintLine);
            }
		}

		private Rect getRect()
		{
			// A null result means the item has no place in the current layout; contains treats
			// that as a miss.
			return mLayout.getItemRect(mItemIndex);
		}

		private void setSize(int size)
		{
			// size is a step from -2 to 2 as chosen in the context menu; EmuLayout applies it.
			mLayout.setSize(mItemIndex, size);
		}
	}
}
