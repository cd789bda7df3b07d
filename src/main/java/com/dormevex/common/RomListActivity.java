/*
 * Shows the game files found under a chosen root directory as a list or grid, and launches the
 * emulator activity for the one picked. A scan runs on a worker thread (SearchRomRunnable) that
 * fills a shared path list and posts progress and finish messages to mHandler on the UI thread.
 * When the scan finishes, the paths are stored in default SharedPreferences as numbered keys;
 * updateRomList then rebuilds mRomInfo from those keys and rebinds RomListAdapter, which reads
 * mRomInfo directly. Picking a game goes through startGame, an optional DbxConnect sync activity
 * and startEmuActivity, with results coming back through onActivityResult. mBusy blocks a second
 * launch until a result arrives.
 */
package com.dormevex.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.MainActivity;
import com.dormevex.johngbalite.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The activity itself is the item click listener for both the list and the grid, so onItemClick
 * receives positions from whichever view is shown.
 */
public class RomListActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Set to true after every completed scan on Marshmallow or later; onResume rescans on those
	 * versions while it is absent.
	 */
	private static final String		PREF_SEARCH6			= "RomList_Search6";
	/**
	 * True when the last completed scan found at least one path; while it is false, onResume
	 * starts a new scan.
	 */
	private static final String		PREF_SEARCH				= "RomList_Search";
	private static final String		PREF_LASTPOSITION		= "RomList_LastPosition";
	private static final String		PREF_SORTTYPE			= "RomList_SortType";
	private static final String		PREF_SORTREVERSE		= "RomList_SortReverse";
	private static final String		PREF_HIDEDUPLICATEFILES	= "RomList_HideDuplicateFiles";
	private static final String		PREF_SHOWGRID			= "RomList_ShowGrid";
	private static final String		PREF_VIEWTYPE			= "RomList_ViewType";
	/**
	 * Key prefix for stored paths: PREF_PATH+0, PREF_PATH+1 and so on, read in order until the
	 * first missing or empty value.
	 */
	public static final String		PREF_PATH				= "RomList_Path";
	private static final String		PREF_ROMROOTDIR			= "RomList_RomRootDir";

	/**
	 * Message ids handled by mHandler; the update ids only refresh the progress dialog text.
	 */
	protected static final int		HANDLER_ID_SEARCH_ROM_FINISHED	= 1;
	protected static final int		HANDLER_ID_UPDATE_SEARCH_PATH	= 2;
	protected static final int		HANDLER_ID_UPDATE_COUNT			= 3;

	/**
	 * Marker written over a stored path to hide it. Readers skip it but keep going, because only
	 * an empty string ends the numbered sequence.
	 */
	public static final String		PATH_EMPTY				= "/";

	/**
	 * Name text sizes in sp, applied only in the two grid view types.
	 */
	private static final float		TEXT_SIZE_SMALL			= 9.0f, TEXT_SIZE_LARGE = 12.0f;
	/**
	 * Number of columns that fit across the shorter side of the display, per grid size;
	 * setGridColumnNum derives a maximum column width from it.
	 */
	private static final int		GRID_COLUMN_LARGE_PORT	= 2;
	private static final int		GRID_COLUMN_SMALL_PORT	= 3;

	/**
	 * These values double as indexes into title_array_view_type, because onViewType stores the
	 * chosen index directly in mViewType.
	 */
	private static final int		VIEW_TYPE_LIST			= 0;
	private static final int		VIEW_TYPE_GRID_SMALL	= 1;
	private static final int		VIEW_TYPE_GRID_LARGE	= 2;

	/**
	 * Value of an item's lastPlayed meaning the game was never played; formatLastPlayed tests for
	 * it.
	 */
	public static final long		INVALID_TIME			= -1;
	
	/**
	 * Activity request codes and permission request codes come back through separate callbacks, so
	 * REQ_CODE_ROMDIR and REQUEST_PERMISSION_CODE_SEARCHROM can share the value 1.
	 */
	private static final int		REQ_CODE_ROMDIR			= 1;
	private static final int		REQ_CODE_EMUACTIVITY	= 3;
	private static final int		REQ_CODE_SAVE_DATA_MANAGE= 2;
	private static final int		REQUEST_PERMISSION_CODE_SEARCHROM	= 1;
	private static final int		REQUEST_PERMISSION_CODE_UPDATELIST	= 2;

	private static final String		PREF_CREATEMAINSHORTCUT	="RomList_CreateMainShortcut";

	/**
	 * Set when a game launch starts and cleared when its result returns. It is kept in the saved
	 * instance state so a recreated activity still refuses a second launch.
	 */
	private boolean					mBusy					= false;
	/**
	 * mDefBitmap is shown when no thumbnail file loads; mBlankBitmap is the placeholder while a
	 * load is running. Both stay null below Honeycomb MR1.
	 */
	private Bitmap					mDefBitmap				= null;
	private Bitmap					mBlankBitmap			= null;
	private RomListAdapter			mAdapter				= null;
	/**
	 * Non-null only while a scan runs; startSearchRomFiles returns early when it is set, so at
	 * most one scan runs at a time.
	 */
	private Thread					mThread					= null;
	private SearchRomRunnable		mRunnable				= null;
	/**
	 * List the scan thread appends found paths to. The progress message reads its size, and
	 * savePreferences persists it.
	 */
	private ArrayList<String>		mRomPathList			= null;
	private ProgressDialog			mProgressDlg			= null;
	/**
	 * Adapter position of the last launched or remembered game; it is also persisted under
	 * PREF_LASTPOSITION.
	 */
	private int						mLastPosition			= 0;
	private BitmapCache				mBitmapCache			= null;
	private DateFormat				mDateFormat				= null;
	private RomInfo					mRomInfo				= new RomInfo();
	private String					mRomRootDir				;
	private boolean					mAutoLoadState			= false;
	private int						mViewType				= VIEW_TYPE_LIST;
	private int						mSortType				= 0;
	/**
	 * loadRomPathPreferences overwrites this with the stored value, which defaults to false.
	 */
	private boolean					mSortReverse			= true;
	boolean							mHideDuplicateFiles		= true;
	private ListView				mListView				= null;
	private GridView				mGridView				= null;
	/**
	 * Stays -1 until setGridColumnNum has measured a visible grid.
	 */
	private int						mGridColumns			= -1;
	private TextView				mTextViewListInfo		= null;

	/**
	 * Enhance is told about the start after the framework's onStart has run.
	 */
	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart() {
		super.onStart();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStart(this);
		InjectionUtils.END_INJECTION();
	}

	/**
	 * Enhance sees the back press before the framework handles it.
	 */
	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityBackPressed(this);
		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}

	/**
	 * Broadcasts whose action is com.fgl.INVOKE are handed to Enhance and never reach the system;
	 * every other broadcast, including the shortcut install in createMainShortcut, goes to super.
	 */
	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent) {
		InjectionUtils.START_INJECTION();
		if (intent.getAction().equals("com.fgl.INVOKE")) {
			Enhance.emulateBroadcastReceive(this, intent);
		} else {
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(intent);
		}
	}

	/**
	 * Every startActivity call in this class passes through here. The system only starts the
	 * intent when Enhance.interceptIntent returns false.
	 */
	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void startActivity(Intent intent) {
		InjectionUtils.START_INJECTION();
		if (!Enhance.interceptIntent(this, intent)) {
			InjectionUtils.END_INJECTION();
			super.startActivity(intent);
		}
	}

	/**
	 * The handler is created along with the activity on the main thread, so messages posted by the
	 * scan thread are handled on the UI thread, where dialogs and views may be touched.
	 */
	private Handler		mHandler				= new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_ID_SEARCH_ROM_FINISHED:
					onSearchRomFilesFinish();
					break;

				case HANDLER_ID_UPDATE_SEARCH_PATH:
				case HANDLER_ID_UPDATE_COUNT:
					updateProgressMessage();
					break;
			}
		}
	};

	/**
	 * Shows the running count of found paths and the directory being searched. Both are written by
	 * the scan thread and read here only when a message arrives.
	 */
	private void updateProgressMessage() {
		if (mRunnable != null && mProgressDlg != null) {
			mProgressDlg.setMessage(
				getString(R.string.msg_romlist_searching)+"\n"+
				"\n"+
				getString(R.string.msg_romlist_search_count)+
				mRomPathList.size()+"\n"+
				getString(R.string.msg_romlist_search_location)+
				mRunnable.mSearchPath
				);
		}
	}

	/**
	 * Loads the native engine library, creates the notification channel and fills in default
	 * preferences, before any list work starts.
	 */
	private void initApplication() {
		// load native library
		EmuEngine.loadLib(this);
		// create notification channel
		EmuService.createNotificationChannel(this);
		// set default values
		MainActivity.setDefaultPreferences(this);
	}

	/**
	 * When the engine is already open, the activity finishes at once and builds no list; otherwise
	 * it restores mBusy and wires up the buttons.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		setContentView(R.layout.romlist);
		setTitle(R.string.title_romlist);
		if (EmuEngine.isOpened()) {
			finish();
		} else {
			SaveFileName.init(this);
			initApplication();
			if (savedInstanceState != null) {
				mBusy = savedInstanceState.getBoolean("Busy");
			}
			mDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
	
			// make buttons
			boolean hide_buttons1 = EmuEnvironment.isHoneycombOrLater();
			// hide_buttons1 covers the search, directory and help buttons and is true from
			// Honeycomb on; hide_buttons2 covers the menu button and starts true. Without a
			// touchscreen both become false, so every action is reachable through a visible
			// button.
			boolean hide_buttons2 = true;
			// タッチスクリーンがない場合はすべてのボタンを表示する
			if (!EmuEnvironment.isExistTouchScreen(this)) {
				hide_buttons1 = false;
				hide_buttons2 = false;
			}
	
			// set rom scan button
			Button button1 = (Button)findViewById(R.id.buttonSearch);
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startSearchRomFiles();
				}
			});
			if (hide_buttons1) {
				button1.setVisibility(View.GONE);
			}
	
			//  set rom dir button
			ImageButton imageButton1 = (ImageButton)findViewById(R.id.buttonRomDir);
			imageButton1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showRomDirActivity();
				}
			});
			if (hide_buttons1) {
				imageButton1.setVisibility(View.GONE);
			}
	
			// set help button
			ImageButton imageButton2 = (ImageButton)findViewById(R.id.buttonHelp);
			imageButton2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showHelpDialog();
				}
			});
			if (hide_buttons1) {
				imageButton2.setVisibility(View.GONE);
			}
	
			//  set menu button
			Button button2 = (Button)findViewById(R.id.buttonMenu);
			button2.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					showTVOptionsMenu();
				}
			});
			if (hide_buttons2) {
				button2.setVisibility(View.GONE);
			}
	
			// initialize rom list 
			initRomList();
		}
	}

	/**
	 * Binds the adapter and listeners and picks the view type. It then either loads the stored
	 * list or asks for storage permission; the scan itself is left to onResume or to the
	 * permission result.
	 */
	private void initRomList() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		mAdapter = new RomListAdapter(this);
		mListView = findViewById(R.id.listView_rom);
		mListView.setFocusableInTouchMode(true);
		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);
		mTextViewListInfo = (TextView)findViewById(R.id.textView_list_info);

		// The grid, thumbnails and bitmap cache exist only from Honeycomb MR1 on. Below that
		// mGridView stays null, and every grid path elsewhere checks for that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			mDefBitmap = BitmapUtil.createDefaultBitmap(getResources(),R.drawable.icon);
			mBlankBitmap = BitmapUtil.createBlankBitmap();
			mBitmapCache = new BitmapCache();
			mGridView = findViewById(R.id.gridView_rom);
			mGridView.setFocusableInTouchMode(true);
			mGridView.setOnItemClickListener(this);
			mGridView.setOnCreateContextMenuListener(this);
			// Recomputes the column count on every layout pass, for example after rotation,
			// because the grid width changes.
			mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					setGridColumnNum();
				}
			});
			// Older installs stored only a boolean PREF_SHOWGRID; when PREF_VIEWTYPE is missing,
			// true maps to the large grid and false to the list.
			mViewType = pref.getInt(
					PREF_VIEWTYPE,
					pref.getBoolean(
							PREF_SHOWGRID,false) ? VIEW_TYPE_GRID_LARGE : 
							VIEW_TYPE_LIST 
					);
		}

		mRomRootDir = pref.getString(PREF_ROMROOTDIR,EmuEnvironment.getDefaultRomDir());

		// A stored list from an earlier scan that found games is shown at once; the redirect flag
		// passed is false here.
		if (pref.getBoolean(PREF_SEARCH,false)) {
			SaveFileName.setDefRedirectDir(this, false);
			updateRomList();
		} else if (!checkStoragePermission()) {
			requestStoragePermission(REQUEST_PERMISSION_CODE_SEARCHROM);
		}
	}

	/**
	 * Shows the view matching mViewType while keeping the scroll position taken from whichever
	 * view was visible. Both adapters are detached first so only the shown view stays bound.
	 * Afterwards the info text covers both views when permission is missing or the list is empty.
	 */
	private void switchListView() {
		if (mGridView == null) {
			mTextViewListInfo.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mLastPosition);
		} else {
			int first_position;
			if (mGridView.getVisibility() == View.VISIBLE) {
				first_position = mGridView.getFirstVisiblePosition();
			} else {
				first_position = mListView.getFirstVisiblePosition();
			}
			mListView.setAdapter(null);
			mGridView.setAdapter(null);
			if (mViewType == VIEW_TYPE_LIST) {
				mGridView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.setAdapter(mAdapter);
			} else {
				mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
				mGridView.setAdapter(mAdapter);
				mGridView.setNumColumns(mGridColumns);
			}
			setSelection(first_position);

			if (!checkStoragePermission()) {
				mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.GONE);
				mTextViewListInfo.setText(R.string.msg_romlist_no_permission);
				mTextViewListInfo.setVisibility(View.VISIBLE);
			} else if (mRomInfo.getItemCount() == 0) {
				mListView.setVisibility(View.GONE);
				mGridView.setVisibility(View.GONE);
				mTextViewListInfo.setText(R.string.msg_romlist_no_game_file);
				mTextViewListInfo.setVisibility(View.VISIBLE);
			} else {
				mTextViewListInfo.setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint("NewApi")
	private void setGridColumnNum() {
		if (mGridView != null) {
			int gw = mGridView.getWidth();
			int gh = mGridView.getHeight();
			if (gw != 0 && gh != 0 && mGridView.getVisibility() == View.VISIBLE) {
				Point pt = new Point();
				Display display = getWindowManager().getDefaultDisplay();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					display.getRealSize(pt);
				} else {
					pt.x = display.getWidth();
					pt.y = display.getHeight();
				}
				int dispMin = pt.x < pt.y ? pt.x : pt.y;
				int colNum = mViewType == VIEW_TYPE_GRID_SMALL ? GRID_COLUMN_SMALL_PORT : GRID_COLUMN_LARGE_PORT;
				int colWidth = dispMin / colNum;
				int columns = gw / colWidth;
				if (columns == 0 || (gw / columns) > colWidth) {
					columns++;
				}
				// Columns are reset only when the count changes, and the first visible item is
				// restored afterwards.
				if (mGridColumns != columns) {
					int position = mGridView.getFirstVisiblePosition();
					mGridView.setNumColumns(columns);
					mAdapter.notifyDataSetChanged();
					mGridColumns = columns;
					setSelection(position);
				}
			}
		}
	}

	/**
	 * Takes the item at mLastPosition before sorting and finds it again afterwards, so the stored
	 * last position keeps pointing at the same game. The item passed in, if any, is scrolled into
	 * view.
	 */
	private void sortRomList(RomInfo.Item itemSelected) {
		RomInfo.Item itemLastPosition = mRomInfo.getItem(mLastPosition);
		mRomInfo.sortItems(mSortType,mSortReverse);
		if (itemLastPosition != null) {
			mLastPosition = mRomInfo.findItem(itemLastPosition);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this); 
			pref.edit().putInt(PREF_LASTPOSITION, mLastPosition).commit();
		}
		if (itemSelected != null) {
			int position = mRomInfo.findItem(itemSelected);
			setSelection(position);
		}
	}

	/**
	 * The adapter is attached again before selecting. In grids the position is rounded down to the
	 * start of its row: position 7 with 3 columns selects 6.
	 */
	private void setSelection(int position) {
		if (mViewType == VIEW_TYPE_LIST) {
			mListView.setAdapter(mAdapter);
			mListView.setSelection(position);
		} else {
			mGridView.setAdapter(mAdapter);
			mGridView.setSelection(
				position-(position%mGridColumns));
		}
	}
	
	@SuppressLint("NewApi")
	private void updateRomList() {
		mListView.setAdapter(null);
		if (mGridView != null) {
			mGridView.setAdapter(null);
		}
		// BitmapCache のクリアが必要
		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
		}

		if (!checkStoragePermission()) {
			requestStoragePermission(REQUEST_PERMISSION_CODE_UPDATELIST);
			switchListView();
		} else {
			// load preferences
			SaveFileName.init(this);
			loadRomPathPreferences();
			setGridColumnNum();
			switchListView();
			// Selection comes after switchListView so it applies to the view that was just
			// attached.
			setSelection(mLastPosition);
			mAdapter.notifyDataSetChanged();
	
			if (mRomInfo.getItemCount() == 0) {
				showEmptyDialog();
			}
		}
	}

	public void onPause() {
		Enhance.onActivityPause(this);
		super.onPause();
	}

	/**
	 * Applies the orientation preference, then decides whether to scan. A scan is never started
	 * here without storage permission.
	 */
	public void onResume() {
		super.onResume();
		Enhance.onActivityResume(this);
		setRequestedOrientation(EmuPreferences.getInt(
			this,R.string.pref_key_other_orientation,-1));
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean flag = pref.getBoolean(PREF_SEARCH,false) ? false : true;
		if (EmuEnvironment.isMarshmallowOrLater() && !pref.getBoolean(PREF_SEARCH6,false)) {
			// マシュマロ以降の場合 PREF_SEARCH6 が無ければ常に検索する
			flag = true;
		}
		if (!checkStoragePermission()) {
			flag = false;
		}
		// The redirect setting is applied again before the scan. When the last scan found nothing,
		// PREF_SEARCH stays false, so each resume scans again.
		if (flag) {
			SaveFileName.setDefRedirectDir(this, SaveFileName.isRecirectDir());
			startSearchRomFiles();
		}
	}

	/**
	 * Only flags the scan as cancelled; when the thread finishes, onSearchRomFilesFinish sees the
	 * flag and skips saving the partial list.
	 */
	public void onStop() {
		super.onStop();
		Enhance.onActivityStop(this);
		if (mRunnable != null) {
			mRunnable.mCancel = true;
		}
	}

	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("Busy",mBusy);
	}

	/**
	 * Cancels the scan and waits for its thread to end before the dialog and bitmaps go; an
	 * interrupt during the wait is ignored.
	 */
	@SuppressLint("NewApi")
	public void onDestroy() {
		Enhance.onActivityDestroy(this);
		if (mRunnable != null) {
			mRunnable.mCancel = true;
		}
		if (mThread != null) {
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
		}
		if (mDefBitmap != null) {
			mDefBitmap.recycle();
		}
		super.onDestroy();
	}

	/**
	 * Starts a scan of mRomRootDir on a new thread, unless one is running or permission is
	 * missing. The dialog's Cancel button cancels the dialog, and the cancel listener then sets
	 * the runnable's flag. The screen stays on until the finish handler clears the flag.
	 */
	void startSearchRomFiles() {
		if (mThread != null) {
			return;
		}
		if (!checkStoragePermission()) {
			requestStoragePermission(REQUEST_PERMISSION_CODE_SEARCHROM);
			return;
		}
		mRomPathList = new ArrayList<>();
		mProgressDlg = new ProgressDialog(this);

		mProgressDlg.setCancelable(false);
		mProgressDlg.setButton(ProgressDialog.BUTTON_NEGATIVE,getString(R.string.button_cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}
		);
		mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mRunnable == null) {
					return;
				}
				if (mThread != null) {
					mRunnable.mCancel = true;
				}
			}
		});
		updateProgressMessage();
		mProgressDlg.show();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The runnable gets the same list object the progress message reads, and the handler to
		// report through.
		mRunnable = new SearchRomRunnable(mRomRootDir,mHandler,mRomPathList);
		mThread = new Thread(mRunnable);
		mThread.start();
	}

	/**
	 * Rebuilds mRomInfo from stored paths, the duplicate setting and the stored sort order. The
	 * launcher shortcut is only considered once at least one game is listed.
	 */
	private void loadRomPathPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		mLastPosition = pref.getInt(PREF_LASTPOSITION,0);
		mSortType = pref.getInt(PREF_SORTTYPE,0);
		mSortReverse = pref.getBoolean(PREF_SORTREVERSE, false);
		mRomInfo.clear();
		ArrayList<String> pathList = getRomPathList(pref);
		mHideDuplicateFiles = pref.getBoolean(PREF_HIDEDUPLICATEFILES, true);
		mRomInfo.createItemList(pathList, mHideDuplicateFiles);
		mRomInfo.sortItems(mSortType,	mSortReverse);
		if (mRomInfo.getItemCount() != 0) {
			createMainShortcut();
		}
	}

	/**
	 * Example: Path0="/a.gba", Path1="/", Path2="/b.gba", Path3 missing gives [/a.gba, /b.gba].
	 * The hidden marker is skipped, while the missing key ends the loop.
	 */
	public static ArrayList<String> getRomPathList(SharedPreferences pref) {
		ArrayList<String> pathList = new ArrayList<>();
		for (int i=0; ; i++) {
			String path = pref.getString(PREF_PATH+i,"");
			if (path.length() == 0) {
				break;
			}
			if (path.equals(PATH_EMPTY)) {
				// 空欄
			} else {
				pathList.add(path);
			}
		}
		return pathList;
	}

	/**
	 * Storing false makes the next onResume start a new scan.
	 */
	public static void setSearchFlag(Context context,boolean flag) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		pref.edit().putBoolean(PREF_SEARCH,flag).commit();
	}

	/**
	 * Removes every old numbered key up to the first gap, then writes the new list from index 0.
	 * The last position goes back to 0, because the indexes now refer to a different list. Nothing
	 * happens when no scan list exists.
	 */
	private void savePreferences() {
		int index;
		if (mRomPathList != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			// delete all settings
			for (index=0; ; index++) {
				String temp = pref.getString(PREF_PATH+index,"");
				if (temp.length() == 0) {
					break;
				}
				editor.remove(PREF_PATH+index);
			}
			editor.commit();
			// put settings
			for (index=0; index < mRomPathList.size(); index++) {
				editor.putString(PREF_PATH+index,mRomPathList.get(index));
			}
			if (EmuEnvironment.isMarshmallowOrLater()) {
				editor.putBoolean(PREF_SEARCH6,true);
			}
			editor.putBoolean(PREF_SEARCH,mRomPathList.size() > 0);
			editor.putInt(PREF_LASTPOSITION,0);
			editor.commit();
		}
	}

	/**
	 * Runs on the UI thread through mHandler. Results are stored only for a scan that was not
	 * cancelled, so a cancelled scan keeps the previous list. Clearing every scan field lets
	 * startSearchRomFiles run again.
	 */
	private void onSearchRomFilesFinish() {
		if (mRunnable != null && !mRunnable.mCancel) {
			savePreferences();
			updateRomList();
		}
		if (mProgressDlg != null) {
			mProgressDlg.dismiss();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mRomPathList = null;
		mProgressDlg = null;
		mRunnable = null;
		mThread = null;
	}

	/**
	 * Without a grid, the view-type and sort-type entries are removed. The purchase item uses its
	 * string resource id as its item id, which onOptionsItemSelected matches.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.romlist,menu);
		if (mGridView == null) {
			menu.removeItem(R.id.menu_romlist_view_type);
			menu.removeItem(R.id.menu_romlist_sort_type);
		}
		if (!EmuEnvironment.isJellyBeanOrLater()) {
			menu.removeItem(R.id.menu_romlist_dbxsync);
		}
		menu.add(0, R.string.menu_purchase, 0, R.string.menu_purchase);

		return true;
	}

	/**
	 * Also called for the popup menu, so the duplicate-files check mark is right in both.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_romlist_hide_duplicate_files);
		if (item != null) {
			item.setCheckable(true);
			item.setChecked(mHideDuplicateFiles);
		}
		return true;
	}

	/**
	 * Also serves the popup menu, and always reports the item as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_romlist_search:
				startSearchRomFiles();
				break;
			case R.id.menu_romlist_manage_save_data:
				showSaveDataManageActivity();
				break;
			case R.id.menu_romlist_view_type:
				onViewType();
				break;
			case R.id.menu_romlist_sort_type:
				onSortType();
				break;
			case R.id.menu_romlist_hide_duplicate_files:
				onHideDuplicateFiles();
				break;
			case R.id.menu_romlist_preferences:
				showPreferencesActivity();
				break;
			case R.id.menu_romlist_romdir:
				showRomDirActivity();
				break;
			case R.id.menu_romlist_help:
				showHelpDialog();
				break;
			case R.id.menu_romlist_dbxsync:
				DbxConnect.showPreferences(this, 1000);
				break;
			case R.string.menu_purchase:  showMarket();
				break;
		}
		return true;
	}

	/**
	 * The index chosen becomes the view type; the change is stored, shown at once and the rows are
	 * redrawn.
	 */
	private void onViewType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_romlist_view_type);
		builder.setNegativeButton(R.string.button_cancel,null);
		builder.setSingleChoiceItems(R.array.title_array_view_type,mViewType,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				if (which != -1) {
					mViewType = which;
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);
					pref.edit().putInt(PREF_VIEWTYPE,mViewType).commit();
					switchListView();
					mAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Picking the current sort type again flips the direction; picking another type starts
	 * unreversed. Example: type 1 unreversed, pick 1 gives reversed; then pick 2 gives unreversed.
	 */
	private void onSortType() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_romlist_sort_type);
		builder.setNegativeButton(R.string.button_cancel,null);
		builder.setSingleChoiceItems(R.array.title_array_sort_type,mSortType,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				if (which != -1) {
					if (mSortType == which) {
						mSortReverse = !mSortReverse ? true : false;
					} else {
						mSortReverse = false;
					}
					mSortType = which;
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RomListActivity.this);
					pref.edit().putInt(PREF_SORTTYPE, mSortType).commit();
					pref.edit().putBoolean(PREF_SORTREVERSE, mSortReverse).commit();
					// Resorts with the last-position item so the list stays on that game.
					sortRomList(mRomInfo.getItem(mLastPosition));
					mAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Toggles the setting and reloads the list; the last position is reset because the items
	 * change.
	 */
	private void onHideDuplicateFiles() {
		mHideDuplicateFiles = !mHideDuplicateFiles;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit().putBoolean(PREF_HIDEDUPLICATEFILES, mHideDuplicateFiles).commit();
		pref.edit().putInt(PREF_LASTPOSITION,0).commit();
		updateRomList();
	}

	private void showPreferencesActivity() {
		Intent intent = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(intent, 0);	// requestCode は使用しない
	}

	/**
	 * Shows the help text. The neutral button starts a web search for the app name plus a usage
	 * keyword, and any failure to start it is ignored.
	 */
	private void showHelpDialog() {
		// Custom View
		LinearLayout  layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.help_dialog,  null);
		TextView tv = (TextView)layout.findViewById(R.id.textView_help);
		tv.setText(R.string.msg_rom_help);


		AlertDialog.Builder dlg_builder;
		dlg_builder = new AlertDialog.Builder(this);
		dlg_builder.setView(layout);
		dlg_builder.setTitle(R.string.menu_help);
		dlg_builder.setPositiveButton(R.string.button_ok,(DialogInterface.OnClickListener)null);
		dlg_builder.setNeutralButton(R.string.button_romlist_search_usage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, getString(R.string.app_name)+" "+
							getString(R.string.keyword_search_usage));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		dlg_builder.show();
	}

	/**
	 * The auto-load choice comes from the app setting; the context menu's new-game entry passes
	 * false instead.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startGame(position, MainActivity.getAutoLoadState(this));
	}

	/**
	 * Refuses while finishing, while the engine is open or while a launch is pending. The position
	 * is stored even when the file turns out to be missing.
	 */
	private void startGame(int position, boolean autoLoadState) {
		if (isFinishing() || EmuEngine.isOpened() || mBusy) {
			// 多重起動防止
			return;
		}
		mLastPosition = position;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.edit().putInt(PREF_LASTPOSITION, mLastPosition).commit();

		RomInfo.Item item = mRomInfo.getItem(position);
		// ファイルが存在しない場合はエラーメッセージを出して終了
		File romFile = new File(item.path);
		if (!romFile.exists()) {
			Toast.makeText(this,R.string.msg_main_error_open_file,Toast.LENGTH_SHORT).show();
			return;
		}

		SaveFileName.init(this);
		SaveFileName.importSaveFile(item.path);
		// On KitKat or later an unwritable save directory brings up a warning first; mBusy is then
		// set only when the user chooses to go on.
		if (EmuEnvironment.isKitkatOrLater() && !isAvailableSaveDir(romFile)) {
			mAutoLoadState = autoLoadState;
			showSaveDirErrorMsg(item.path);
		} else {
			mBusy = true;
			mAutoLoadState = autoLoadState;
			requestDownloadFromDbx(item.path);
		}
	}

	/**
	 * Starts the emulator with the path and the auto-load flag kept in mAutoLoadState, because the
	 * flag may have to outlive a dialog or a sync activity.
	 */
	private void startEmuActivity(String path) {
		Intent intent = new Intent(this,MainActivity.class);
		intent.putExtra(EmuActivity.INTENT_PATH,path);
		intent.putExtra(EmuActivity.INTENT_AUTOLOAD,mAutoLoadState);
		startActivityForResult(intent,REQ_CODE_EMUACTIVITY);
	}

	/**
	 * When DbxConnect starts its own activity, the emulator is started later from onDbxSyncResult;
	 * otherwise it starts right away.
	 */
	private void requestDownloadFromDbx(final String path) {
		if (!DbxConnect.startDlUlActivity(
			this, path, 1001, false
		)) {
			// Connected to DBX = false
			startEmuActivity(path);
		}
	}

	/**
	 * Refreshes the item and its thumbnail for the returned path. A false return makes
	 * onActivityResult clear mBusy. For the download code the emulator starts only on RESULT_OK;
	 * any other request code returns true, so mBusy is left as it is.
	 */
	private boolean onDbxSyncResult(int reqCode, int resultCode, Intent data) {
		if (data == null) {
			return false;
		}
		String path = data.getStringExtra(DbxConnect.INTENT_ROMPATH);
		if (path == null) {
			return false;
		}
		updateAutoSaveStateBitmap(path);
		mRomInfo.updateItemFromPath(path);
		mAdapter.notifyDataSetChanged();
		switch (reqCode) {
			case DbxConnect.REQ_CODE_DBXSYNC_DL:
				if (resultCode == RESULT_OK) {
					startEmuActivity(path);
					return true;
				}
				return false;
		}
		return true;
	}

	/**
	 * A missing result intent or any failure while updating the item falls back to reloading the
	 * whole list. The list is resorted only for RESULT_OK with sort type 3.
	 */
	private void onEmuActivityFinish(int resultCode, Intent data) {
		// リストを更新
		try {
			String path = data.getStringExtra(EmuActivity.INTENT_PATH);
			updateAutoSaveStateBitmap(path);
			mRomInfo.updateItemFromPath(path);
			if (resultCode == RESULT_OK && mSortType == 3) {
				sortRomList(mRomInfo.getItem(mLastPosition));
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			updateRomList();
		}
	}

	/**
	 * Checks the configured save directory or, when none is set, the ROM's own folder.
	 */
	private boolean isAvailableSaveDir(File romFile) {
		// アプリが書き込み可能かどうかを判定する
		String dirPath = SaveFileName.getCurrentSaveDir();
		if (dirPath != null) {
			return isWritableDir(dirPath);
		} else {
			return isWritableDir(romFile.getParent());
		}
	}

	/**
	 * Probes by creating test.tmp. Only an IOException counts as unwritable; when createNewFile
	 * returns false because the file exists, the result is still true.
	 */
	private boolean isWritableDir(String dirPath) {
		if (!dirPath.endsWith("/")) {
			dirPath += "/";
		}
		File file = new File(dirPath+"test.tmp");
		try {
			file.createNewFile();
		} catch (IOException e) {
			file.delete();
			return false;
		}
		file.delete();
		return true;
	}

	// 保存先に書き込めない場合の警告ダイアログ
	private void showSaveDirErrorMsg(final String romPath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_notice));
		builder.setMessage(R.string.msg_error_savedir);
		builder.setNegativeButton(R.string.button_cancel, (DialogInterface.OnClickListener)null);
		// Proceeds anyway, setting mBusy as the normal launch path does.
		builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mBusy = true;
				requestDownloadFromDbx(romPath);
			}
		});
		builder.show();
	}

	/**
	 * A dialog is not shown on a finishing activity.
	 */
	private void showEmptyDialog() {
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(R.string.msg_rom_not_found);
		builder.setPositiveButton(R.string.button_ok,(DialogInterface.OnClickListener)null);
		builder.setNegativeButton(R.string.menu_help,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				showHelpDialog();
			}
		});
		builder.show();
	}

	/**
	 * The picked directory comes back under REQ_CODE_ROMDIR, where it is stored and a new scan
	 * starts.
	 */
	private void showRomDirActivity() {
		if (!checkStoragePermission()) {
			Toast.makeText(this,
				getString(R.string.msg_romlist_no_permission),
				Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this,RomDirActivity.class);
			intent.putExtra(RomDirActivity.INTENT_START_PATH,mRomRootDir);
			startActivityForResult(intent,REQ_CODE_ROMDIR);
		}
	}

	private void showSaveDataManageActivity() {
		if (!checkStoragePermission()) {
			Toast.makeText(this,
				getString(R.string.msg_romlist_no_permission),
				Toast.LENGTH_SHORT).show();
		} else if (!EmuEngine.isOpened()) {
			Intent intent = new Intent(this,SaveDataManageActivity.class);
			startActivityForResult(intent,REQ_CODE_SAVE_DATA_MANAGE);
		}
	}

	/**
	 * A new root directory is persisted and scanned; the emulator result clears mBusy before the
	 * list is updated; returning from save data management reloads the list.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQ_CODE_ROMDIR:
				if (resultCode == RESULT_OK) {
					mRomRootDir = data.getStringExtra(RomDirActivity.INTENT_RESULT_PATH);
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
					pref.edit().putString(PREF_ROMROOTDIR,mRomRootDir).commit();
					startSearchRomFiles();
				}
				break;
			case REQ_CODE_EMUACTIVITY:
				mBusy = false;
				onEmuActivityFinish(resultCode, data);
				break;
			case DbxConnect.REQ_CODE_DBXSYNC_DL:
			case DbxConnect.REQ_CODE_DBXSYNC_SYNC:
				if (!onDbxSyncResult(requestCode, resultCode, data)) {
					mBusy = false;
				}
				break;
			case REQ_CODE_SAVE_DATA_MANAGE:
				updateRomList();
				break;
		}
	}

	/**
	 * No context menu is built while the engine is open.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!EmuEngine.isOpened()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.romlist_ctx,menu);
			if (!EmuEnvironment.isJellyBeanOrLater()) {
				menu.removeItem(R.id.menu_romlistctx_manage_dropbox);
			}
		}
	}

	/**
	 * The item is looked up once from the long-pressed position and handed to the chosen action.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		RomInfo.Item item = mRomInfo.getItem(info.position);

		switch (menuItem.getItemId()) {
			case R.id.menu_romlistctx_start_new:
				startGame(info.position, false);
				break;

			case R.id.menu_romlistctx_del_data:
				showDeleteDataFileDialog(item);
				break;

			case R.id.menu_romlistctx_del_rom:
				showDeleteRomFileDialog(item);
				break;

			case R.id.menu_romlistctx_show_info:
				showInformationDialog(item);
				break;

			case R.id.menu_romlistctx_rename:
				showRenameDialog(item);
				break;

			case R.id.menu_romlistctx_manage_dropbox:
				DbxConnect.showManageDropboxDialog(this, item.path);
				break;
		};
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Hides the entry without deleting the file by overwriting its stored path with the marker.
	 * When the list becomes empty, PREF_SEARCH is cleared so the next resume scans.
	 */
	private void hideRomFile(RomInfo.Item item) {
		replacePreferencesPath(item.path, RomListActivity.PATH_EMPTY);
		mRomInfo.removeItem(item);
		mRomInfo.buildSectionIndex();
		mAdapter.notifyDataSetChanged();
		if (mRomInfo.getItemCount() == 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean(RomListActivity.PREF_SEARCH,false).commit();
		}
	}

	/**
	 * Drops the cached thumbnail and loads it again so a changed auto-save image shows.
	 */
	@SuppressLint("NewApi")
	private void updateAutoSaveStateBitmap(String romPath) {
		if (mBitmapCache != null) {
			String pngPath = SaveFileName.getAutoSaveBitmapPath(romPath);
			mBitmapCache.remove(pngPath);
			mBitmapCache.getBitmap(pngPath);
		}		
	}

	/**
	 * After the files are deleted the item is refreshed and resorted, since sorting may depend on
	 * the updated values.
	 */
	@SuppressLint("NewApi")
	private void deleteAutoSaveState(RomInfo.Item item) {
		// for Autosave
		String path = SaveFileName.getAutoSaveStatePath(item.path);
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		path = SaveFileName.getAutoSaveBitmapPath(item.path);
		file = new File(path);
		if (file.exists()) {
			file.delete();
			if (mBitmapCache != null) {
				mBitmapCache.remove(path);
			}
		}
		// 更新
		item.update();
		sortRomList(item);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes the state file and its bitmap for each of slots 0 to 9.
	 */
	private void deleteSaveState(RomInfo.Item item) {
		for (int i=0; i < 10; i++) {
			File file;
			file = new File(SaveFileName.getSaveStatePath(item.path,i));
			if (file.exists()) {
				file.delete();
			}
			file = new File(SaveFileName.getSaveStateBitmapPath(item.path,i));
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Removes both the save file and the RTC file for the game.
	 */
	private void deleteSaveFile(RomInfo.Item item) {
		File file;
		file = new File(SaveFileName.getSaveFilePath(item.path));
		if (file.exists()) {
			file.delete();
		}
		file = new File(SaveFileName.getRtcFilePath(item.path));
		if (file.exists()) {
			file.delete();
		}
	}

	private void deleteCheatFile(RomInfo.Item item) {
		File file;
		file = new File(SaveFileName.getCheatFilePath(item.path));
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Autosave first, so the item is refreshed and resorted before the other files go.
	 */
	private void deleteAllDataFile(RomInfo.Item item) {
		deleteAutoSaveState(item);
		deleteSaveFile(item);
		deleteSaveState(item);
		deleteCheatFile(item);
	}

	/**
	 * Deletes the file, hides its stored entry and clears PREF_SEARCH when nothing remains, as
	 * hideRomFile does.
	 */
	private void deleteRomFile(RomInfo.Item item) {
		File romFile = new File(item.path);
		if (romFile.exists()) {
			romFile.delete();
		}
		replacePreferencesPath(item.path, RomListActivity.PATH_EMPTY);
		mRomInfo.removeItem(item);
		mRomInfo.buildSectionIndex();
		mAdapter.notifyDataSetChanged();
		if (mRomInfo.getItemCount() == 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean(RomListActivity.PREF_SEARCH,false).commit();
		}
	}

	/**
	 * Data files go first, while their paths can still be derived from the item.
	 */
	private void deleteRomFileAndAllDataFile(RomInfo.Item item) {
		deleteAllDataFile(item);
		deleteRomFile(item);
	}

	/**
	 * Walks the numbered keys until the first empty one and rewrites only the first key equal to
	 * orgPath; when none matches, nothing is written.
	 */
	private void replacePreferencesPath(String orgPath, String newPath) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		int index;
		for (index=0; ; index++) {
			String temp = pref.getString(RomListActivity.PREF_PATH+index,"");
			if (temp.length() == 0) {
				return;
			} else if (temp.equals(RomListActivity.PATH_EMPTY)) {
				// 空欄
			} else if (temp.equals(orgPath)) {
				break;
			}
		}
		pref.edit().putString(RomListActivity.PREF_PATH+index, newPath).commit();
	}

	/**
	 * OK stays disabled until a choice is checked. Choice 0 hides the entry, 1 deletes the file, 2
	 * deletes the file and all its data.
	 */
	private void showDeleteRomFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.name);
		builder.setNegativeButton(R.string.button_cancel,null);
		builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int selection = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				switch (selection) {
					case 0:	hideRomFile(item);
						break;
					case 1:	deleteRomFile(item);
						break;
					case 2:	deleteRomFileAndAllDataFile(item);
						break;
				}
			}
		});
		builder.setSingleChoiceItems(R.array.title_array_del_rom, -1,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).
					setEnabled(which != -1);
			}
		});
		AlertDialog dialog = builder.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * OK is enabled once a choice is checked. Choices 0 to 4 map to autosave, save states, save
	 * file, cheat file and everything.
	 */
	private void showDeleteDataFileDialog(final RomInfo.Item item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(item.name);
		builder.setNegativeButton(R.string.button_cancel,null);
		builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int selection = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				switch (selection) {
					case 0:	deleteAutoSaveState(item);
						break;
					case 1:	deleteSaveState(item);
						break;
					case 2:	deleteSaveFile(item);
						break;
					case 3:	deleteCheatFile(item);
						break;
					case 4:	deleteAllDataFile(item);
						break;
				}
			}
		});
		builder.setSingleChoiceItems(R.array.title_array_del_data, -1,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).
					setEnabled(which != -1);
			}
		});
		AlertDialog dialog = builder.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Shows the file size from the item and the ROM size reported by the engine, plus the
	 * formatted last-played date.
	 */
	private void showInformationDialog(RomInfo.Item item) {
		long romSize = EmuEngine.getROMSize(item.path);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_romlist_rom_info));
		builder.setNegativeButton(R.string.button_ok,null);
		builder.setMessage(
			String.format(getString(R.string.format_romlist_rom_info),
				item.nameExt,
				item.dir,
				formatFileSize(item.size),
				formatFileSize(romSize),
				formatLastPlayed(item.lastPlayedDay,item.lastPlayed))
		);
		builder.show();
	}

	/**
	 * Only the base name can change; the directory and extension are kept. Example: "Game.gba"
	 * renamed to "New" becomes dir+"New.gba".
	 */
	private void showRenameDialog(final RomInfo.Item item) {
		int index = item.nameExt.lastIndexOf(".");
		final String dir = item.dir;
		final String ext = index == -1 ? "" : item.nameExt.substring(index);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.menu_romlistctx_rename));
		final EditText editText = new EditText(this);
		editText.setText(item.name);
		editText.setSingleLine();
		builder.setView(editText);
		builder.setNegativeButton(R.string.button_cancel,null);
		builder.setPositiveButton(R.string.button_ok,(DialogInterface.OnClickListener)null);

		final AlertDialog dlg = builder.show();
		Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		// The listener is set on the shown dialog's button so invalid input leaves the dialog open
		// instead of dismissing it.
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = editText.getText().toString();

				if (name.length() == 0) {
					return;
				}

				// 無効な文字が含まれている場合はリネームしない
				char[] invalidchar = {'.','*','/','\\','"',':','?','<','>','|'};
				for (int i=0; i < invalidchar.length; i++) {
					if (name.contains(""+invalidchar[i])) {
						Toast.makeText(RomListActivity.this,R.string.msg_romlist_error_invalidchar,Toast.LENGTH_SHORT).show();
						return;
					}
				}

				String path = dir+name+ext;
				boolean ret = renameRomFile(item,path);
				if (ret) {
					dlg.dismiss();
				} else {
					Toast.makeText(RomListActivity.this,R.string.msg_romlist_error_rename,Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The old and new lists line up by index: index 0 is the ROM, the rest are its related save
	 * files. Every target is checked for a clash before anything is renamed; files that do not
	 * exist are skipped.
	 */
	private boolean renameRomFile(RomInfo.Item item, String newPath) {
		String oldPath = item.path;

		// 関連ファイルのチェック
		ArrayList<String> fileListOld = SaveFileName.createSaveFileList(oldPath);
		ArrayList<String> fileListNew = SaveFileName.createSaveFileList(newPath);
		fileListOld.add(0,oldPath);
		fileListNew.add(0,newPath);
		// 既に新しい名前のファイルが存在した場合は何もしないで終わる
		for (int i=0; i < fileListOld.size(); i++) {
			File fileOld = new File(fileListOld.get(i));
			File fileNew = new File(fileListNew.get(i));
			if (!fileNew.equals(fileOld) && fileNew.exists()) {
				return false;
			}
		}
		// 関連ファイルの名前変更
		for (int i=0; i < fileListOld.size(); i++) {
			File fileOld = new File(fileListOld.get(i));
			File fileNew = new File(fileListNew.get(i));
			if (!fileNew.equals(fileOld) && fileOld.exists()) {
				if (!fileOld.renameTo(fileNew)) {
					return false;
				}
			}
		}
		// 更新
		item.update(newPath);
		replacePreferencesPath(oldPath, newPath);
		mRomInfo.buildSectionIndex();
		sortRomList(item);
		mAdapter.notifyDataSetChanged();
		return true;
	}

	@SuppressLint("NewApi")
	private void showTVOptionsMenu() {
		if (EmuEnvironment.isHoneycombOrLater()) {
			View anchor = (Button)findViewById(R.id.buttonMenu);
			PopupMenu popupMenu = new PopupMenu(this, anchor);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.romlist_tv, popupMenu.getMenu());
			onPrepareOptionsMenu(popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			      public boolean onMenuItemClick(MenuItem item) {
			          return onOptionsItemSelected(item);
			      }
			});
			popupMenu.show();
		}
	}

	@SuppressLint("NewApi")
	private void createMainShortcut() {
		if (EmuEnvironment.isExistTouchScreen(this)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			if (!pref.getBoolean(PREF_CREATEMAINSHORTCUT,false)) {
				pref.edit().putBoolean(PREF_CREATEMAINSHORTCUT,true).commit();
				final String appName = getString(R.string.app_name);
				// Activityに指定するインテントを作成する（デフォルトのTopActivityに送る）
				Intent targetIntent = new Intent();
				targetIntent.setClassName(getPackageName(),this.getClass().getName());
				targetIntent.setAction(Intent.ACTION_MAIN);
				targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				if (!EmuEnvironment.isOreoOrLater()) {
				// インストールするアイコンを指定
				Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
				// インストールインテントを作成する
				Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);
				installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
				installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
				installIntent.putExtra("duplicate", false);
				// インストールインテントを発行
				sendBroadcast(installIntent);

				// トースト表示を行う
				String msg = String.format(getString(R.string.msg_romlist_add_icon),appName);
				Toast.makeText(this, msg,Toast.LENGTH_LONG).show();
				}
			}
		}
	}

   /**
    * Opens a fixed web search in a browser; failures to start it are ignored.
    */
   public void showMarket() {
 	   try {
 		      Intent gotoMarket = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.google.com.ar/search?q=retro+roms+android"));
 		      gotoMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		      startActivity(gotoMarket);
 		   } catch (Exception e) {
 		   }
 }
	
	/**
	 * Maps days since last play to stars: 0 to 3 days give 3, 4 to 14 give 2, 15 to 29 give 1,
	 * otherwise 0. Before Jelly Bean the result is always 0.
	 */
	private int getStarCount(long lastPlayed) {
 		int starCount = 0;
 		if (EmuEnvironment.isJellyBeanOrLater()) {
 			if (lastPlayed < 0) {
 				starCount = 0;
 			} else if (lastPlayed <= 3) {
 				starCount = 3;
 			} else if (lastPlayed <= 14) {
 				starCount = 2;
 			} else if (lastPlayed < 30) {
 				starCount = 1;
 			} else {
 				starCount = 0;
 			}
 		}
 		return starCount;
 	}

	/**
	 * Uses 1024-based units with -1 as the error value. Example: 1536 bytes gives 1.5 in the KB
	 * format; 1023 stays in bytes.
	 */
	public String formatFileSize(long fileSize) {
		if (fileSize == -1) {
			return getString(R.string.format_romlist_filesize_error);			
		} else if (fileSize >= 1024*1024*1024) {
			return String.format(getString(R.string.format_romlist_filesize_gb),(float)fileSize/(1024f*1024f*1024f));
		} else if (fileSize >= 1024*1024) {
			return String.format(getString(R.string.format_romlist_filesize_mb),(float)fileSize/(1024f*1024f));
		} else if (fileSize >= 1024) {
			return String.format(getString(R.string.format_romlist_filesize_kb),(float)fileSize/(1024f));
		} else {
			return String.format(getString(R.string.format_romlist_filesize_b),fileSize);
		}
	}

	/**
	 * Combines the date with a relative age. Example: 45 days gives the single-month format with
	 * 45/30=1; 400 days gives the year format with 1; a negative value gives the future format
	 * with the positive count. Never-played items read empty in grids.
	 */
	private String formatLastPlayed(int lastPlayedDay,long lastPlayed) {
		String result = "";

		String s = null;
		if (lastPlayed == RomListActivity.INVALID_TIME) {
			if (mViewType == VIEW_TYPE_LIST) {
				s = getString(R.string.msg_romlist_not_played);
			} else {
				s = "";
			}
		} else {
			String days = "";
			if (lastPlayedDay < 0) {
				days = String.format(getString(R.string.format_romlist_future),-lastPlayedDay);
			} else if (lastPlayedDay == 0) {
				days = getString(R.string.format_romlist_today);
			} else if (lastPlayedDay == 1) {
				days = getString(R.string.format_romlist_yesterday);
			} else if (lastPlayedDay < 30) {
				days = String.format(getString(R.string.format_romlist_days),lastPlayedDay);
			} else if (lastPlayedDay < 60) {
				days = String.format(getString(R.string.format_romlist_month),lastPlayedDay/30);
			} else if (lastPlayedDay < 365) {
				days = String.format(getString(R.string.format_romlist_months),lastPlayedDay/30);
			} else if (lastPlayedDay < 365*2) {
				days = String.format(getString(R.string.format_romlist_year),lastPlayedDay/365);
			} else {
				days = String.format(getString(R.string.format_romlist_years),lastPlayedDay/365);
			}
			s = mDateFormat.format(lastPlayed)+" ("+days+")";
		}
		result = s;
		return result;
	}
 
	@SuppressLint("NewApi")
	private boolean isInMultiWindow() {
		if (EmuEnvironment.isNougatOrLater()) {
			return isInMultiWindowMode();
		}
		return false;
	}

	/**
	 * Before Marshmallow permission is granted at install, so this is true there.
	 */
	@SuppressLint("NewApi")
	private boolean checkStoragePermission() {
		return !EmuEnvironment.isMarshmallowOrLater() ? true : checkSelfPermission(
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		) == PackageManager.PERMISSION_GRANTED;
	}

	@SuppressLint("NewApi")
	private void requestStoragePermission(int requestCode) {
		requestPermissions(new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE} , requestCode
		);
	}

	
	/**
	 * A denied or empty result only shows the no-permission text; a grant resumes the action that
	 * asked for it.
	 */
	public void onRequestPermissionsResult(
		int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		if (grantResults.length == 0) {
			// no permission
			switchListView();
		} else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				// no permission
			switchListView();
		} else {
			switch (requestCode) {
				case REQUEST_PERMISSION_CODE_SEARCHROM:
					startSearchRomFiles();
					break;
				case REQUEST_PERMISSION_CODE_UPDATELIST:
					updateRomList();
					break;
			}
		}
	}

	/**
	 * Reads mRomInfo directly, so every change to it must be followed by notifyDataSetChanged.
	 * Item ids are plain positions, and section indexing is delegated to mRomInfo's indexer.
	 */
	public class RomListAdapter extends BaseAdapter implements SectionIndexer {
		private LayoutInflater mInflater;

		public RomListAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mRomInfo.getItemCount();
		}

		public Object getItem(int position) {
			return mRomInfo.getItem(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Picks the row layout from the view type when a new view is inflated; a recycled view is
		 * reused as it is.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// ViewHolderパターンは使用しない
			if (convertView == null) {
				convertView = mInflater.inflate(mViewType == VIEW_TYPE_LIST ? 
					R.layout.romlist_item : R.layout.romlist_item2,null
				);
			}
			final RomInfo.Item item = mRomInfo.getItem(position);
			TextView textView = (TextView)convertView.findViewById(R.id.textView_romitem_name);
			switch (mViewType) {
				case VIEW_TYPE_GRID_SMALL:
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE_SMALL);
					break;
				case VIEW_TYPE_GRID_LARGE:
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,TEXT_SIZE_LARGE);
					break;
			}
			textView.setText(item.name);
			TextView textView2 = (TextView)convertView.findViewById(R.id.textView_romitem_subinfo);
			if (textView2 != null) {
				textView2.setText(String.format(
					getString(R.string.format_romlist_sub_info),
					formatLastPlayed(item.lastPlayedDay,item.lastPlayed),
					formatFileSize(item.size)));
			}
			RatingBar ratingbar = (RatingBar)convertView.findViewById(R.id.ratingBar_romitem);
			// Recently played games get one to three stars; otherwise the bar is hidden.
			if (ratingbar != null) {
				int starCount = getStarCount(item.lastPlayedDay);
				if (starCount == 0) {
					ratingbar.setVisibility(View.GONE);
				} else {
					ratingbar.setVisibility(View.VISIBLE);
					ratingbar.setNumStars(starCount);
					ratingbar.setRating(starCount);
				}
			}
			ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView_romitem_image);
			// A cached thumbnail shows at once; otherwise a background load starts and the blank
			// image shows meanwhile. The tag records which path the view now displays.
			if (mBitmapCache != null) {
				String png_path = SaveFileName.getAutoSaveBitmapPath(item.path);
				Bitmap bitmap = mBitmapCache.getCachedBitmap(png_path);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					BitmapLoadTask task = new BitmapLoadTask(
						png_path,imageView,
						mBitmapCache,
						mDefBitmap
					);
					task.execute();
					imageView.setImageBitmap(mBlankBitmap);
				}
				imageView.setTag(png_path);
				imageView.setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.layout_romitem_image).setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
			}
			return convertView;
		}

		public Object[] getSections() {
			return mRomInfo.getIndexer().getSections();
		}

		public int getPositionForSection(int sectionIndex) {
			return mRomInfo.getIndexer().getPositionForSection(sectionIndex);
		}

		public int getSectionForPosition(int position) {
			return mRomInfo.getIndexer().getSectionForPosition(position);
		}
	}

	/**
	 * Loads one thumbnail through the shared cache off the UI thread and shows it, or the default
	 * bitmap when loading gives null.
	 */
	public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String mPath;
		private ImageView mImageView;
		private BitmapCache mBitmapCache;
		private Bitmap mDefBitmap;

		public BitmapLoadTask(String path, ImageView imageView, BitmapCache bitmapCache, Bitmap defBitmap) {
			mPath = path;
			mImageView = imageView;
			mBitmapCache = bitmapCache;
			mDefBitmap = defBitmap;
		}

		protected Bitmap doInBackground(Void... voids) {
			return mBitmapCache.getBitmap(mPath);
		}

		/**
		 * Recycled views may already show another item, so the result is applied only when the tag
		 * still matches this path.
		 */
		protected void onPostExecute(Bitmap bitmap) {
			String tag = (String)mImageView.getTag();
			if (tag.equals(mPath)) {
				mImageView.setImageBitmap(bitmap == null ? mDefBitmap : bitmap);
			}
		}
	}
}
