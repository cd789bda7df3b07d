package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Runs one opened ROM. It owns the views, audio, keypad and emulation thread, and writes an auto
 * save whenever emulation pauses or stops after running frames.
 */
public class EmuActivity extends Activity implements EmuThread.Callback {
	// Intent extras
	protected static final String INTENT_PATH = "Path";
	protected static final String INTENT_AUTOLOAD = "AutoLoad";

	// Request code
	protected static final int REQ_CODE_PREFERENCES = 1;
	protected static final int REQ_CODE_STATE_LOAD = 2;
	protected static final int REQ_CODE_STATE_SAVE = 3;
	protected static final int REQ_CODE_CHEATLIST = 4;

	// Screenshot folder
	protected static final String SCREENSHOTDIR = "/screenshot";

	// Speed values
	protected final float SPEED_TABLE[] = { 0.25f, 0.5f, 1.0f, 2.0f, 4.0f,
			8.0f, 16.0f };

	// Handler
	public static final int HANDLER_NEED_UPDATE_SIZE = 2;
	public static final int HANDLER_INIT_UPDATE_SIZE = 3;
	public static final int HANDLER_REQUEST_RENDER = 4;
	public static final int HANDLER_LICENSE_ERROR = -1;
	public static final int HANDLER_EMULATE_ERROR = -2;

	// Controls
	protected FrameLayout mFrame = null;
	protected EmuView mView = null;
	protected EmuAudio mAudio = null;
	protected EmuKeyPad mKeyPad = null;
	protected EmuCheat mCheat = null;
	protected EmuThread mThread = null;
	protected FrameSkipHelper mFrameSkipHelper = null;
	protected EmuLayout mLayout = null;
	protected InfoViews mInfoViews = null;
	protected View mLandMenuAnchor = null;

	// Variables
	protected boolean mPaused = true;
	protected int mTurboKeyState = 0;
	protected boolean mPad2Enabled = false;
	protected DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	/**
	 * Set after every emulated frame and cleared by saveAutoState, so pausing or stopping writes
	 * an auto save only if at least one frame ran since the last one.
	 */
	protected boolean mSaveAutoState = false;

	// Preferences
	public static final int ORIENTATION_AUTO = -1;
	public static final int ORIENTATION_LANDSCAPE = 0;
	public static final int ORIENTATION_PORTRAIT = 1;
	public static final int ORIENTATION_REVERSE_LANDSCAPE = 8;

	public static final int PREF_FF_SPEED = R.string.pref_key_other_ff_speed2;

	public static final int PREF_ORIENTATION = R.string.pref_key_other_orientation;
	public static final int DEF_ORIENTATION = ORIENTATION_AUTO;

	public static final int PREF_AUTO_LOAD_STATE = R.string.pref_key_other_auto_load_state;
	public static final boolean DEF_AUTO_LOAD_STATE = true;

	public static final int PREF_ENABLE_CHEAT = R.string.pref_key_other_enable_cheat;
	public static final boolean DEF_ENABLE_CHEAT = true;

	public static final int PREF_AUTO_HIDE_VPAD = R.string.pref_key_input_auto_hide_vpad;
	public static final boolean DEF_AUTO_HIDE_VPAD = true;

	public static final int PREF_HIDE_NAVBAR = R.string.pref_key_other_hide_navbar;
	public static final boolean DEF_HIDE_NAVBAR = true;

	public static final int PREF_MAIN_FULLSCREEN = R.string.pref_key_other_fullscreen;
	public static final boolean DEF_MAIN_FULLSCREEN = true;

	public static final int PREF_CLOCK_BATTERY = R.string.pref_key_other_clock_battery;
	public static final boolean DEF_CLOCK_BATTERY = true;

	public static final float DEF_FF_SPEED = 2.0f;

	protected boolean mHideVPad = false;
	protected boolean mAutoHideVPad = DEF_AUTO_HIDE_VPAD;
	protected boolean mHideNavBar = DEF_HIDE_NAVBAR;
	protected boolean mToggleLR = false;
	protected boolean mFullscreen = DEF_MAIN_FULLSCREEN;
	protected int mOrientation = DEF_ORIENTATION;
	protected boolean mEnableCheat = DEF_ENABLE_CHEAT;
	protected float mFFSpeed = DEF_FF_SPEED;

	// Thread control
	protected boolean mRequestPause = true;
	/**
	 * Guards mPaused and mRequestPause, which the UI thread and the emulation thread share.
	 */
	protected Object mSyncThreadLock = new Object();

	// Exit check
	protected boolean mExitByUser = false;

	// Thread settings and retry count
	protected static final int THREAD_PAUSE_INTERVAL = 10;
	/**
	 * Java thread priorities run from 1 to 10. The UI thread gets the maximum, and the emulation
	 * thread gets one above the default of 5.
	 */
	protected static final int THREAD_PRIORITY_UI = 10;
	protected static final int THREAD_PRIORITY_EMU = 6;
	protected static final int ERROR_RETRY = 3;

	// Status bar
	protected boolean mShowClockBattery = DEF_CLOCK_BATTERY;

	// Popup menu
	protected PopupMenu mPopupMenu = null;

	// Play time
	protected long mTotalFrames = 0;

	// Handler
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onHandleMessage(msg);
		}
	};

	// Enhance

	// Events
	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart() {
		super.onStart();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStart(this);
		InjectionUtils.END_INJECTION();
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStop() {
		super.onStop();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStop(this);
		InjectionUtils.END_INJECTION();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityBackPressed(this);
		InjectionUtils.END_INJECTION();

		super.onBackPressed();
	}

	// Intents
	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent) {
		InjectionUtils.START_INJECTION();

		String action = intent.getAction();

		// The Enhance invoke action is handed to Enhance in-process instead of being broadcast.
		if (action.equals("com.fgl.INVOKE")) {
			Enhance.emulateBroadcastReceive(this, intent);
		} else {
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(intent);
		}
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void startActivity(Intent intent) {
		InjectionUtils.START_INJECTION();

		// An intent that Enhance intercepts is not started.
		if (Enhance.interceptIntent(this, intent))
			return;

		InjectionUtils.END_INJECTION();
		super.startActivity(intent);
	}

	// Handler method
	/** Handler method */
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		case HANDLER_EMULATE_ERROR:
			Toast.makeText(this, R.string.msg_main_error_emulation,
					Toast.LENGTH_SHORT).show();
			finish(false);
			break;
		case HANDLER_NEED_UPDATE_SIZE:
			if (mThread != null)
				updateLayout(false);
			break;

		// The layout is sized before the emulation thread starts, so the first frames use the real
		// frame size. The message is ignored once the controls are destroyed.
		case HANDLER_INIT_UPDATE_SIZE:
			if (mThread != null) {
				updateLayout(true);
				mThread.start();
			}
			break;

		case HANDLER_REQUEST_RENDER:
			if (mView != null)
				mView.requestRender();
			break;

		// Screenshot key
		case EmuKeyPad.HANDLER_SCREENSHOT:
			// Key actions pause the thread around the work so the engine is not emulating while a
			// screenshot or state is taken or the speed changes.
			pauseEmulation();
			saveScreenshot();
			resumeEmulation();
			break;

		// Quick save key
		case EmuKeyPad.HANDLER_QUICK_SAVE:
			pauseEmulation();
			onKeyQuickSave();
			resumeEmulation();
			break;

		// Quick load key
		case EmuKeyPad.HANDLER_QUICK_LOAD:
			pauseEmulation();
			onKeyQuickLoad();
			resumeEmulation();
			break;

		// Fast forward key
		case EmuKeyPad.HANDLER_FAST_FORWARD:
			pauseEmulation();
			onKeyFastForward();
			resumeEmulation();
			break;

		// Show menu
		case EmuKeyPad.HANDLER_MENU:
			// The menu is offered only while running; showPopupMenu pauses emulation itself.
			if (!mPaused) {
				showPopupMenu();
			}
			break;

		// Hide virtual pad
		case EmuKeyPad.HANDLER_HIDE_VPAD:
			// Ignored unless auto-hide is enabled.
			if (mAutoHideVPad) {
				mHideVPad = true;
				setVPadEnabled(!mHideVPad);
			}
			break;

		default:
			break;
		}
	}

	// Controls
	@SuppressLint("NewApi")
	protected void createControls() {
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		mFrame = (FrameLayout) findViewById(R.id.FrameLayout_main);
		mLayout = new EmuLayout(this, 4);
		mView = new EmuView(this, mFrame, mHandler, mLayout, false);
		mAudio = new EmuAudio(this);
		mKeyPad = new EmuKeyPad(this, mHandler);
		mCheat = new EmuCheat();
		mThread = new EmuThread(this);
		mFrameSkipHelper = new FrameSkipHelper(this, mFrame);
		mInfoViews = new InfoViews(this, mDisplayMetrics.density, mFrame);
		mLandMenuAnchor = new View(this);
		updateMenuAnchor();

		if (EmuEnvironment.isHoneycombOrLater()) {
			mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int flag) {
					// A value of 0 means the system bars came back; while emulation is running
					// they are hidden again.
					if (flag == 0 && mThread != null && !mPaused)
						hideNavBar(true);
				}
			});
		}
	}

	protected void destroyControls() {
		mView = null;
		mAudio = null;
		mKeyPad = null;
		mCheat = null;
		mThread = null;
		mFrameSkipHelper = null;
	}

	/**
	 * Does nothing when a ROM is already open, so a recreated activity keeps the running game. The
	 * undo state and play time are reset only on a fresh open.
	 */
	protected boolean openROM(String path) {
		// If not running
		if (!EmuEngine.isOpened()) {
			// Open ROM
			if (!EmuService.openROM(getApplicationContext(), path,
					SaveFileName.getCurrentSaveDir())) {
				Toast.makeText(this, R.string.msg_main_error_open_file,
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				deleteUndoState();
				mTotalFrames = 0;
			}
		}

		return true;
	}

	protected void closeROM() {
		if (EmuEngine.isOpened()) {
			deleteUndoState();
			// Read before closing so the upload service still gets the path.
			String romPath = EmuEngine.getROMFullPath();
			EmuService.closeROM(this);
			DbxConnect.startDlUlService(this, romPath, true);
		}
	}

	// Finish
	protected void setResult(boolean resultOK) {
		// Intent
		String path = getIntent().getStringExtra(INTENT_PATH);
		Intent intent = new Intent();
		intent.putExtra(INTENT_PATH, path);

		// Finish
		setResult(resultOK ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				intent);
	}

	private void finish(boolean resultOK) {
		// The result always echoes the ROM path back to the caller.
		setResult(resultOK);
		finish();
	}

	// Activity event
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate
		super.onCreate(savedInstanceState);

		Enhance.onActivityCreate(this, savedInstanceState);

		// Set view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Set thread priority
		Thread.currentThread().setPriority(THREAD_PRIORITY_UI);

		// Intent
		String path = getIntent().getStringExtra(INTENT_PATH);
		// A recreation below ignores this flag and always reloads the auto save that stopEmulation
		// wrote.
		Boolean autoLoadState = getIntent().getBooleanExtra(INTENT_AUTOLOAD,
				true);

		// Open new rom
		if (savedInstanceState == null) {
			// Must run before openROM, because it copies auto saves only while the engine is still
			// closed. A fresh launch backs up the current auto save so "exit without save" can
			// restore it.
			backupPrevSaveState(path);
			// If it is a new instance
			// Open a new rom
			openROM(path);
		} else {
			// It is a recreation
			// Force auto load
			autoLoadState = true;
			// Open current rom
			openROM(path);
		}

		// Create objects
		createControls();

		// Initialize emulation
		initEmunation();

		// Load auto save
		if (autoLoadState)
			loadAutoState();

		// Initialize views for status bar
		mInfoViews.onCreate(this);
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);

		// Resume if necessary
		if (hasWindowFocus()) {
			resumeEmulation();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Order matters: stopping writes SaveRAM and the auto save while the engine is still open,
		// before closeROM shuts it. The keypad is released before destroyControls drops the
		// reference.
		Enhance.onActivityDestroy(this);
		// super.onDestroy()
		super.onDestroy();

		// Stop
		stopEmulation();

		// Release layout
		uninitLayout();

		// Release keypad
		mKeyPad.onDestroy();

		// Release emulation
		destroyControls();

		// Release views
		mInfoViews.onDestroy(this);

		// Close rom, unless the activity is recreated for a configuration change
		if (!isChangingConfigurations())
			closeROM();
	}

	@Override
	public void onPause() {
		// onPause()
		Enhance.onActivityPause(this);
		super.onPause();

		// Stop emulation
		stopEmulation();

		// Release touch
		mView.onPause();

		// Release keys
		mKeyPad.onPause();
	}

	@Override
	public void onResume() {
		// onResume()
		super.onResume();
		Enhance.onActivityResume(this);

		// Resume view
		this.mView.onResume();

		// Apply key settings
		mKeyPad.onResume();

		// Start emulation
		startEmulation();
	}

	// Options menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clear menu
		menu.clear();

		// Inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		// Cheat
		MenuItem item = menu.findItem(R.id.menu_main_cheat);
		item.setVisible(mEnableCheat);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_main_save_state:
			showStateListActivity(REQ_CODE_STATE_SAVE);
			break;

		case R.id.menu_main_load_state:
			showStateListActivity(REQ_CODE_STATE_LOAD);
			break;

		case R.id.menu_main_screenshot:
			saveScreenshot();
			break;

		case R.id.menu_main_fastforward:
			showSpeedSelectDlg();
			break;

		case R.id.menu_main_cheat:
			showCheatListActivity();
			break;

		case R.id.menu_main_preferences:
			showPreferencesActivity();
			break;

		case R.id.menu_main_reset:
			showResetDlg();
			break;

		case R.id.menu_main_controller:
			showControllerDlg();
			break;

		case R.id.menu_main_exit:
			showExitDlg();
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	// Key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Event from keypad
		if (mKeyPad.onKeyDown(keyCode, event)) {
			return true;
			// BACK key
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Show exit dialog
			if (EmuEnvironment.isExistTouchScreen(this))
				showExitDlg();
			else
				showPopupMenu();

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Event from keypad
		if (mKeyPad.onKeyUp(keyCode, event)) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	// Focus
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focused
		if (hasFocus) {
			// Regaining focus clears touch and key state, so a key held when focus was lost does
			// not stay pressed.
			mView.reset();
			mKeyPad.reset();
			resumeEmulation();

			// Not focused
		} else {
			pauseEmulation();
		}
	}

	// Dialog and activity
	/** Show preference activity */
	protected void showPreferencesActivity() {
		Intent intent = new Intent(this, EmuPrefActivity.class);
		startActivityForResult(intent, REQ_CODE_PREFERENCES);
	}

	/** Show state list activity */
	protected void showStateListActivity(int requestCode) {
		if (EmuEngine.isOpened()) {
			// Decide save or load by request code
			boolean save = false;
			switch (requestCode) {
			case REQ_CODE_STATE_SAVE:
				save = true;
				break;

			case REQ_CODE_STATE_LOAD:
				save = false;
				break;

			default:
				break;
			}

			// Start state list
			Intent intent = new Intent(this, StateListActivity.class);
			intent.putExtra(StateListActivity.INTENT_SAVE, save);
			intent.putExtra(StateListActivity.INTENT_SAVEPATH, EmuEngine.getROMFullPath());
			startActivityForResult(intent, requestCode);
		}
	}

	/** Show cheat list activity */
	protected void showCheatListActivity() {
		if (EmuEngine.isOpened() && mEnableCheat) {
			// Start cheat list
			Intent intent = new Intent(this, CheatListActivity.class);
			intent.putExtra(CheatListActivity.INTENT_ROMPATH, EmuEngine.getROMFullPath());
			startActivityForResult(intent, REQ_CODE_CHEATLIST);
		}
	}

	/** Show exit dialog */
	protected void showExitDlg() {
		// With no ROM open there is nothing to save or roll back.
		if (!EmuEngine.isOpened()) {
			finish(false);
		} else {
			String playTime = getPlayTime();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(getString(R.string.msg_main_exit) + " "
					+ playTime);
			// Save keeps the new auto save and drops the launch backup; the neutral button
			// restores the backup instead.
			builder.setPositiveButton(R.string.button_main_exit_with_save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mExitByUser = true;
							deletePrevSaveState();
							finish(true);
						}
					});
			builder.setNeutralButton(R.string.button_main_exit_without_save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mExitByUser = true;
							rollbackPrevSaveState();
							finish(false);
						}
					});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		}
	}

	/** Show reset dialog */
	protected void showResetDlg() {
		if (EmuEngine.isOpened()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_main_reset);
			builder.setMessage(R.string.msg_main_reset);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							resetEmulation();
						}
					});
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.show();
		}
	}

	/** Show controller dialog */
	protected void showControllerDlg() {
		// Override this method to implement
	}

	/** Show speed select dialog */
	protected void showSpeedSelectDlg() {
		if (EmuEngine.isOpened()) {
			int selection = 0;
			// Indexes into SPEED_TABLE must match the entry order of R.array.title_array_speed. A
			// speed not in the table preselects index 0.
			final float speed = mFrameSkipHelper.getSpeed();
			for (int i = 0; i < SPEED_TABLE.length; i++) {
				if (speed == SPEED_TABLE[i]) {
					selection = i;
					break;
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.menu_main_speed);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.setSingleChoiceItems(R.array.title_array_speed, selection,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setSpeed(SPEED_TABLE[which]);

							// Only speeds other than 1.0 become the fast-forward speed, so the
							// fast-forward key toggles between normal speed and the last one
							// chosen.
							if (SPEED_TABLE[which] != 1.0f) {
								mFFSpeed = SPEED_TABLE[which];
								EmuPreferences.setFloat(
										EmuActivity.this, PREF_FF_SPEED,
										mFFSpeed);
							}

							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	/** Save screenshot file */
	protected boolean saveScreenShotFile(String path, boolean saveJPG) {
		boolean ret = true;

		// Get bitmap
		Bitmap bitmap = mView.createScreenBitmap();
		if (bitmap == null) {
			ret = false;
		} else {
			// Save as JPEG or PNG
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(path);
				// JPEG at quality 80 is used for state thumbnails; PNG is lossless and ignores the
				// quality value.
				if (saveJPG)
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
				else
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
			} catch (Exception e) {
				ret = false;
			}

			// Close
			if (outStream != null) {
				try {
					outStream.close();
				} catch (Exception e) {
				}
			}

			// Release
			bitmap.recycle();
		}

		return ret;
	}

	/** Register a saved screenshot file to media storage */
	protected void registerScreenShotFile(String path, boolean saveJPG) {
		String paths[] = { path };
		String mimeTypes[] = { saveJPG ? "image/jpeg" : "image/png" };
		MediaScannerConnection.scanFile(getApplicationContext(), paths,
				mimeTypes, null);
	}

	/** Save screenshot */
	protected void saveScreenshot() {
		if (EmuEngine.isOpened()) {
			// Create / open screenshot folder
			String dirName = Environment.getExternalStorageDirectory()
					+ SCREENSHOTDIR;
			File dir = new File(dirName);
			if (dir.exists() || dir.mkdir()) {
				// Get a filename such as xxx-#.png
				String fileName;
				int id = 1;
				// Picks the first unused number, for example name-1.png, then name-2.png if that
				// file already exists.
				while (true) {
					fileName = EmuEngine.getROMName() + "-" + id + ".png";
					File file = new File(dirName + "/" + fileName);
					if (!file.exists())
						break;
					id++;
				}

				// Save
				boolean ret = saveScreenShotFile(
						dirName + "/" + fileName, false);

				// Show result
				if (ret) {
					registerScreenShotFile(dirName + "/" + fileName, false);

					Toast.makeText(
							this,
							String.format(getString(
									R.string.msg_main_format_save_screenshot),
									fileName), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.msg_main_error_screenshot),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.msg_main_error_screenshot),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Process
		switch (requestCode) {
		case REQ_CODE_PREFERENCES:
			onPreferencesActivityResult(resultCode, data);
			break;

		case REQ_CODE_STATE_LOAD:
			onStateListActivityResult(requestCode, resultCode, data);
			break;

		case REQ_CODE_STATE_SAVE:
			onStateListActivityResult(requestCode, resultCode, data);
			break;

		case REQ_CODE_CHEATLIST:
			onCheatListActivityResult(resultCode, data);
			break;

		default:
			break;
		}
	}

	/** Process preferences result */
	protected void onPreferencesActivityResult(int resultCode, Intent data) {
		// Override this method to implement
	}

	/** Process save state result */
	protected void onStateListActivityResult(int requestCode, int resultCode,
			Intent data) {
		// OK ?
		if (resultCode == Activity.RESULT_OK && EmuEngine.isOpened()) {
			String stateName = data.getStringExtra(StateListActivity.INTENT_STATENAME);
			// STATEID_ERROR marks a result that carries no state id.
			int id = data.getIntExtra(StateListActivity.INTENT_STATEID, StateListActivity.STATEID_ERROR);

			// Process result
			if (id != StateListActivity.STATEID_ERROR) {
				// Decide save or load by request code
				switch (requestCode) {
				case REQ_CODE_STATE_SAVE:
					onSaveState(stateName, id);
					break;

				case REQ_CODE_STATE_LOAD:
					onLoadState(stateName, id);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Save a specified state
	 * 
	 * @param stateName
	 *            State name to show message
	 * @param id
	 *            State id to specify file
	 */
	protected void onSaveState(String stateName, int id) {
		// -1 is the previous-auto-save slot and can only be loaded, not overwritten; -100 means
		// cancelled.
		switch (id) {
		// Previous auto save
		case StateListActivity.STATEID_PREV:
			return;

			// Cancel
		case StateListActivity.STATEID_ERROR:
			return;

		default:
			break;
		}

		// Get save paths
		String saveFileName = SaveFileName.getSaveStatePath(
				EmuEngine.getROMFullPath(), id);
		String bitmapFileName = SaveFileName.getSaveStateBitmapPath(
				EmuEngine.getROMFullPath(), id);

		// Save
		boolean result = saveState(saveFileName);
		if (!result) {
			// Show message
			String msg = String.format(
					getString(R.string.msg_format_state_save_error), stateName);
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		} else {
			// Save screenshot
			saveScreenShotFile(bitmapFileName, true);

			// Show message
			String msg = String.format(
					getString(R.string.msg_format_state_save), stateName);
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		}
	}

	/**
	 * Load a specified state
	 * 
	 * @param stateName
	 *            State name to show message
	 * @param id
	 *            State id to specify file
	 */
	protected boolean onLoadState(String stateName, int id) {
		String saveFileName;

		switch (id) {
		// Undo save
		case StateListActivity.STATEID_UNDO:
			// The undo slot is loaded without first saving a new undo state, which would overwrite
			// the one being loaded.
			saveFileName = SaveFileName.getUndoSaveStatePath(this,
					EmuEngine.getROMFullPath());
			break;

		// Prev Auto save
		case StateListActivity.STATEID_PREV:
			saveFileName = SaveFileName.getPrevAutoSaveStatePath(EmuEngine
					.getROMFullPath());
			// Any other load first saves the current game as the undo state so it can be reverted.
			saveUndoState();
			break;

		// Cancel
		case StateListActivity.STATEID_ERROR:
			return false;

		default:
			saveFileName = SaveFileName.getSaveStatePath(
					EmuEngine.getROMFullPath(), id);
			saveUndoState();
			break;
		}

		// Load
		boolean result = loadState(saveFileName);
		if (!result) {
			// Show message
			String msg = String.format(
					getString(R.string.msg_format_state_load_error), stateName);
			Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 0);
			toast.show();
		} else {
			return true;
		}

		return false;
	}

	/** Process cheat list result */
	protected void onCheatListActivityResult(int resultCode, Intent data) {
		// Override this method to implement
	}

	// Layout
	protected void initLayout() {
		// The view is torn down before the layout is rebuilt for the current density, then
		// initialised again.
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		mView.uninit();
		mLayout.init(mDisplayMetrics.density);
		mView.init(this);
	}

	protected void uninitLayout() {
		mView.uninit();
		mLayout.uninit();
	}

	@SuppressLint("NewApi")
	protected void updateLayout(boolean force) {
		try {
			// Check layout change
			if (force || mLayout.isLayoutChanged(mFrame)) {
				// Update layout
				mLayout.updateLayout(this, mFrame.getWidth(),
						mFrame.getHeight());

				// Update elements
				mView.updateLayout();
				mFrameSkipHelper.updateLayout();
				updateMenuAnchor();

				// Request render while paused
				if (mPaused)
					mHandler.sendEmptyMessage(HANDLER_REQUEST_RENDER);

				// Close menu
				if (mPopupMenu != null)
					mPopupMenu.dismiss();
				// A changed layout also closes any open menu, whose anchor may have moved.
				closeOptionsMenu();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A zero-size view pinned to the top right serves as the popup anchor in landscape. It is
	 * removed before being re-added because a view cannot be added to a parent twice. The margin
	 * keeps it clear of a right-side navigation bar drawn over the frame in immersive mode.
	 */
	protected void updateMenuAnchor() {
		int navigationBarWidth = EmuEnvironment.getNavigationBarWidth(this);
		boolean hasRightNavigationBar = EmuEnvironment
				.hasRightNavigationBar(this);

		// Move right anchor
		mFrame.removeView(mLandMenuAnchor);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		params.rightMargin = (EmuEnvironment.isKitkatOrLater() && hasRightNavigationBar && mHideNavBar) ? navigationBarWidth
				: 0;
		mFrame.addView(mLandMenuAnchor, params);
	}

	// Emulation
	/** Initialize the emulator */
	protected void initEmunation() {
		// If the ROM could not be opened, the activity finishes with a cancelled result.
		if (!EmuEngine.isOpened()) {
			finish(false);
		} else {
			// Load
			loadPreferences();

			// Set turbo keys
			mTurboKeyState = 0;
			setTurbo(mTurboKeyState);

			// Set L/R
			mToggleLR = false;
			mView.setEnableToggleLR(mToggleLR);

			// Pad2 is ready ?
			mPad2Enabled = false;
			mView.setPad2Enabled(mPad2Enabled);
		}
	}

	/** Start the emulation */
	protected boolean startEmulation() {
		// Returns false when no ROM is open or the thread is already running. Preferences are
		// loaded first because the orientation, fullscreen, nav bar and cheat setup below read
		// them. Audio is initialised before the frame skip helper, which is given mAudio.
		if (!EmuEngine.isOpened())
			return false;
		if (mThread.isStarted())
			return false;

		// Load preferences
		loadPreferences();

		// Force orientation
		this.setRequestedOrientation(mOrientation);

		// Initialize layout
		initLayout();

		// Initialize audio
		mAudio.init(this);

		// Initialize key pad
		mKeyPad.init(this);

		// Initialize frame skip helper
		mFrameSkipHelper.init(this, mAudio);

		// Initialize cheat
		resetCheat();

		// Set fullscreen mode
		this.setFullscreen(true);

		// Hide navigation bar
		this.hideNavBar(true);

		// Reset view
		mView.reset();

		// Keep screen on
		mView.setKeepScreenOn(true);

		// Start loop
		mHandler.sendEmptyMessage(HANDLER_INIT_UPDATE_SIZE);

		return true;
	}

	/** Stop the emulation */
	protected void stopEmulation() {
		// The thread is stopped before SaveRAM and the auto save are written, so they do not
		// overlap a running frame. The early returns make the repeated calls from onPause,
		// onDestroy and the exit dialog harmless.
		if (!EmuEngine.isOpened())
			return;
		if (!mThread.isStarted())
			return;

		// Stop loop
		mThread.stop();

		// Flush SaveRAM
		flushSaveRAM();

		// Save auto save
		saveAutoState();

		// Uninitialize layout
		uninitLayout();

		// Uninitialize cheat
		mCheat.uninit(true);

		// Uninitialize audio
		mAudio.uninit();

		// Stop key pad
		mKeyPad.uninit();

		// Uninitialize frame skip helper
		mFrameSkipHelper.uninit();

		// Set normal mode
		this.setFullscreen(false);

		// Show navigation bar
		this.hideNavBar(false);

		// Do not keep screen on
		mView.setKeepScreenOn(false);
	}

	/** Pause emulation */
	protected void pauseEmulation() {
		// requestSyncThreadState blocks until the emulation thread has paused, so the SaveRAM
		// flush and auto save below run while no frame is being emulated.
		if (mThread == null || mPaused)
			return;

		// Pause thread
		requestSyncThreadState(true);

		// Pause audio
		mAudio.pause();

		// Flush SaveRAM
		flushSaveRAM();

		// Save auto save
		saveAutoState();

		// Show navigation bar
		hideNavBar(false);

		// Do not keep screen on
		mView.setKeepScreenOn(false);
	}

	/** Resume emulation */
	protected void resumeEmulation() {
		if (mThread == null || !mPaused)
			return;

		// Keep screen on
		mView.setKeepScreenOn(true);

		// Hide navigation bar
		hideNavBar(true);

		// Resume audio
		mAudio.resume();

		// Reset for update real speed
		mFrameSkipHelper.reset();

		// Resume thread
		requestSyncThreadState(false);
	}

	/** Request synchronous pause/resume */
	protected void requestSyncThreadState(boolean requestPause) {
		// Handshake with the emulation thread: the UI thread stores the request and blocks until
		// emulateFrame applies it through syncThreadState and notifies. If the thread is not
		// alive, nothing would ever notify, so the state is switched directly instead of waiting.
		synchronized (mSyncThreadLock) {
			// Thread is dead
			if (!mThread.isAlive()) {
				mRequestPause = requestPause;
				mPaused = requestPause;
				// Thread is alive
			} else {
				try {
					mRequestPause = requestPause;
					mSyncThreadLock.wait();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Sync */
	protected boolean syncThreadState() {
		// Called by the emulation thread once per loop. While the thread runs, this is the only
		// place that flips mPaused, and the notify releases the UI thread waiting in
		// requestSyncThreadState.
		synchronized (mSyncThreadLock) {
			// Pause / resume
			if (mPaused != mRequestPause) {
				mPaused = mRequestPause;
				mSyncThreadLock.notify();
				return true;
			}
		}

		return false;
	}

	/** Is paused/resumed */
	protected boolean isSyncedThreadState() {
		synchronized (mSyncThreadLock) {
			return (mPaused == mRequestPause);
		}
	}

	/** Reset emulation */
	protected void resetEmulation() {
		// Save undo state
		saveUndoState();

		// Reset view
		mView.reset();

		// Reset audio
		mAudio.reset();

		// Reset key pad
		mKeyPad.reset();

		// Reset frame skip
		mFrameSkipHelper.reset();

		// Reset emulation
		EmuEngine.reset();
	}

	/**
	 * Load specified state
	 * 
	 * @param fileName
	 *            State file name
	 * @return true if succeeded, false for error
	 */
	protected boolean loadState(String fileName) {
		// Load
		if (!EmuEngine.loadState(fileName))
			return false;

		// Reset cheat
		resetCheat();

		return true;
	}

	/**
	 * Save specified state
	 * 
	 * @param fileName
	 *            State file name
	 * @return true if succeeded, false for error
	 */
	protected boolean saveState(String fileName) {
		// Save
		for (int i = 0; i < ERROR_RETRY; i++) {
			// EmuEngine.saveState is tried up to ERROR_RETRY (3) times before failure is reported.
			if (EmuEngine.saveState(fileName))
				return true;
		}

		return false;
	}

	/** Save auto state */
	protected void saveAutoState() {
		if (EmuEngine.isOpened() && mSaveAutoState) {
			// Save auto save
			saveState(SaveFileName.getAutoSaveStatePath(EmuEngine
					.getROMFullPath()));
			saveScreenShotFile(
					SaveFileName.getAutoSaveBitmapPath(EmuEngine
							.getROMFullPath()), true);

			// Clear flag
			mSaveAutoState = false;

			// Sync
			Intent intent = new Intent();
			// Sent only after the state and thumbnail files are written.
			intent.setAction(EmuService.ACTION_SYNC);
			sendBroadcast(intent);
		}
	}

	/** Load auto state */
	protected void loadAutoState() {
		loadState(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
	}

	/** Save undo state */
	protected void saveUndoState() {
		saveState(SaveFileName.getUndoSaveStatePath(this,
				EmuEngine.getROMFullPath()));
		saveScreenShotFile(
				SaveFileName.getUndoSaveStateBitmapPath(this,
						EmuEngine.getROMFullPath()), true);
	}

	/** Delete undo state */
	protected void deleteUndoState() {
		File file = new File(SaveFileName.getUndoSaveStatePath(this,
				EmuEngine.getROMFullPath()));
		// File.delete returns false when the file is absent, so this is harmless on a fresh ROM.
		file.delete();

		file = new File(SaveFileName.getUndoSaveStateBitmapPath(this,
				EmuEngine.getROMFullPath()));
		file.delete();
	}

	// EmuThread.Callback
	@Override
	public void onEmuThreadStart() {
		// Set a thread ID
		EmuEngine.setEmulationThread();

		// Set emulation thread priority
		Thread.currentThread().setPriority(THREAD_PRIORITY_EMU);
	}

	@Override
	public void onEmuThreadExit() {
		// A pause or resume asked while the thread was ending is applied here
		synchronized (mSyncThreadLock) {
			mPaused = mRequestPause;
			mSyncThreadLock.notify();
		}
	}

	/**
	 * Emulate a frame
	 * 
	 * @return Return false to kill this thread
	 */
	@Override
	public boolean emulateFrame() {
		// Runs on the emulation thread. Pause and resume requests are applied at the start of each
		// loop, so a pause takes effect between frames and never in the middle of one.
		boolean keepRunning = true;

		// Apply a requested pause / resume
		syncThreadState();

		// Sleep if paused
		if (mPaused) {
			// While paused, the thread keeps looping with a short sleep instead of exiting, so a
			// resume needs no restart.
			mFrameSkipHelper.sleep(THREAD_PAUSE_INTERVAL);
			// Run
		} else {
			// Notify start
			mFrameSkipHelper.notifyStartFrame();

			// Do a frame
			int ret = doFrame(mView.getKeyState() | mKeyPad.getKeyState());

			// Notify end
			mFrameSkipHelper.notifyEndFrame(ret);

			// Exit thread
			if (ret < 0)
				keepRunning = false;
		}

		return keepRunning;
	}

	/**
	 * Do a frame
	 * 
	 * @return Return result value
	 */
	protected int doFrame(int keyState) {
		// A null texBuf asks the engine not to render on a skipped frame, and an audio length of 0
		// asks for no audio. The returned value is -100 for no license, -1 for an emulation error,
		// and otherwise carries bit 0 for a drawn frame and bit 1 for audio data.
		ByteBuffer texBuf;
		ByteBuffer nativeAudioBuf = null;
		byte[] audioBuf = null;
		int audioBufLen = 0;

		// Set texture buffer if rendering
		if (mFrameSkipHelper.shouldDrawFrame())
			texBuf = mView.getTexBuf();
		else
			texBuf = null;

		// Set audio buffer if ready to write
		if (mAudio.isAvailable() && mFrameSkipHelper.shouldWriteAudio()) {
			audioBuf = mAudio.getBuffer();
			nativeAudioBuf = mAudio.getNativeBuffer();
			audioBufLen = mAudio.getBufferLen();
		} else {
			audioBufLen = 0;
		}

		// Do a frame
		int ret = 0;
		// Low-latency audio passes the native ByteBuffer; otherwise the byte array is used.
		if (mAudio.isAudioLowLatency()) {
			ret = EmuEngine.doFrameDirect2(keyState, texBuf, nativeAudioBuf,
					audioBufLen);
		} else {
			ret = EmuEngine.doFrameDirect(keyState, texBuf, audioBuf,
					audioBufLen);
		}

		// In case of emulation error
		if (ret < 0) {
			// Any negative value also makes emulateFrame end the thread; only these two codes post
			// a message to the UI thread.
			switch (ret) {
			// No valid license
			case -100:
				mHandler.sendEmptyMessage(HANDLER_LICENSE_ERROR);
				return ret;
			// Emulation error
			case -1:
				mHandler.sendEmptyMessage(HANDLER_EMULATE_ERROR);
				return ret;
			}
		}

		// If audio data need to write
		if (mFrameSkipHelper.shouldWriteAudio()) {
			// Audio is written only when this frame was meant to produce it and the engine set bit
			// 1; the frame is drawn only when bit 0 is set.
			if ((ret & 2) == 2)
				mAudio.write();
		}

		// If frame data is ready
		if ((ret & 1) == 1)
			mView.requestDrawFrame();

		// Increase total frames
		mTotalFrames++;

		// Set the flag of save auto state
		mSaveAutoState = true;

		return ret;
	}

	// Public methods
	/** Set / reset fullscreen mode */
	protected void setFullscreen(boolean enable) {
		// The clock and battery views stand in for the hidden status bar, so they show only in
		// fullscreen and when enabled.
		if (enable) {
			if (mFullscreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mInfoViews
						.setVisibility(mShowClockBattery ? View.VISIBLE
								: View.INVISIBLE);
			} else {
				mInfoViews.setVisibility(View.INVISIBLE);
			}
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mInfoViews.setVisibility(View.INVISIBLE);
		}
	}

	/** Hide/show navigation bar */
	@SuppressLint("NewApi")
	protected void hideNavBar(boolean hide) {
		if (EmuEnvironment.isHoneycombOrLater()) {
			if (EmuEnvironment.isKitkatOrLater()) {
				if (hide) {
					// Build flag
					int flag = 1; // LOW_PROFILE
					// 4096 + 512 + 2 is 4610. Full hiding needs both preferences. Fullscreen
					// without nav-bar hiding keeps low profile, and without fullscreen no flag is
					// set.
					if (mHideNavBar && mFullscreen) {
						// IMMERSIVE_STICKY | LAYOUT_HIDE_NAVIGATION | HIDE_NAVIGATION
						flag = 4096 + 512 + 2;

						// Translucent navigation bar
						getWindow()
								.addFlags(
										WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

					} else {
						// Clear translucent navigation bar
						getWindow()
								.clearFlags(
										WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
						if (!mFullscreen)
							flag = 0;
					}

					// Apply
					mFrame.setSystemUiVisibility(flag);
				} else {
					// Flags are cleared only when nav-bar hiding is off; otherwise they are left
					// as they are.
					if (!mHideNavBar) {
						// Clear translucent navigation bar
						getWindow()
								.clearFlags(
										WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
						mFrame.setSystemUiVisibility(0);
					}
				}

			} else {
				if (hide) {
					// Low profile
					if (mFullscreen)
						mFrame.setSystemUiVisibility(1);
				} else {
					mFrame.setSystemUiVisibility(0);
				}
			}
		}
	}

	/** Set turbo keys */
	public void setTurbo(int turboKey) {
		mKeyPad.setTurbo(turboKey);
		mView.setTurbo(turboKey);
	}

	/** Speed toast */
	protected Toast mSpeedToast = null;

	/** Set speed */
	public void setSpeed(float speed) {
		// Show toast
		for (int i = 0; i < SPEED_TABLE.length; i++) {
			if (speed == SPEED_TABLE[i]) {
				String[] array = getResources().getStringArray(
						R.array.title_array_speed);
				// The previous toast is cancelled so repeated changes show only the latest speed.
				// A speed not in the table is still applied, just without a toast.
				if (mSpeedToast != null) {
					mSpeedToast.cancel();
					mSpeedToast = null;
				}
				mSpeedToast = Toast.makeText(
						this,
						getString(R.string.menu_main_speed) + ": " + array[i],
						Toast.LENGTH_SHORT);
				mSpeedToast.setGravity(Gravity.TOP, 0, 0);
				mSpeedToast.show();
				break;
			}
		}

		// Set property
		mFrameSkipHelper.setSpeed(speed);
		mView.setSpeed(speed);
	}

	/** Enable / disable virtual pad */
	public void setVPadEnabled(boolean enabled) {
		mView.setVPadEnabled(enabled);
		updateLayout(true);
	}

	/** Flush SaveRAM */
	public void flushSaveRAM() {
		if (EmuEngine.isOpened())
			EmuEngine.flushSaveRAM();
	}

	// Cheat
	/** Reset cheat */
	protected void resetCheat() {
		// Clear
		mCheat.uninit(true);

		// Reload cheat codes and apply them if needed
		mCheat.init(EmuEngine.getROMFullPath(), mEnableCheat);
	}

	// Preferences
	/** Get auto load state flag */
	protected static boolean getAutoLoadState(Context context) {
		return EmuPreferences.getBoolean(context, PREF_AUTO_LOAD_STATE,
				DEF_AUTO_LOAD_STATE);
	}

	/** Load preferences */
	protected void loadPreferences() {
		// Load
		mFullscreen = EmuPreferences.getBoolean(this, PREF_MAIN_FULLSCREEN,
				DEF_MAIN_FULLSCREEN);
		mOrientation = EmuPreferences
				.getInt(this, PREF_ORIENTATION, DEF_ORIENTATION);
		mEnableCheat = EmuPreferences.getBoolean(this, PREF_ENABLE_CHEAT,
				DEF_ENABLE_CHEAT);
		mFFSpeed = EmuPreferences.getFloat(this, PREF_FF_SPEED, DEF_FF_SPEED);
		mAutoHideVPad = EmuPreferences.getBoolean(this, PREF_AUTO_HIDE_VPAD,
				DEF_AUTO_HIDE_VPAD);
		mHideNavBar = EmuPreferences.getBoolean(this, PREF_HIDE_NAVBAR,
				DEF_HIDE_NAVBAR);
		mShowClockBattery = EmuPreferences.getBoolean(this, PREF_CLOCK_BATTERY,
				DEF_CLOCK_BATTERY);
	}

	/** Set default preferences */
	public static void setDefaultPreferences(Context context) {
		// Set default values
		EmuPreferences.setDefBoolean(context, PREF_MAIN_FULLSCREEN,
				DEF_MAIN_FULLSCREEN);
		EmuPreferences.setDefInt(context, PREF_ORIENTATION, DEF_ORIENTATION);
		EmuPreferences.setDefBoolean(context, PREF_AUTO_LOAD_STATE,
				DEF_AUTO_LOAD_STATE);
		EmuPreferences.setDefBoolean(context, PREF_ENABLE_CHEAT,
				DEF_ENABLE_CHEAT);
		EmuPreferences.setDefFloat(context, PREF_FF_SPEED, DEF_FF_SPEED);
		EmuPreferences.setDefBoolean(context, PREF_AUTO_HIDE_VPAD,
				DEF_AUTO_HIDE_VPAD);
		EmuPreferences
				.setDefBoolean(context, PREF_HIDE_NAVBAR, DEF_HIDE_NAVBAR);
		EmuPreferences.setDefBoolean(context, PREF_CLOCK_BATTERY,
				DEF_CLOCK_BATTERY);

		// Set other defaults
		EmuLayout.setDefaultPreferences(context);
		EmuView.setDefaultPreferences(context);
		EmuVirtualPad.setDefaultPreferences(context);
		EmuAudio.setDefaultPreferences(context);
		FrameSkipHelper.setDefaultPreferences(context);
	}

	// Key handling methods
	protected void onKeyQuickSave() {
		// Quick save and quick load share state id 0, which is labelled as slot 1.
		String stateName = getString(R.string.title_state_slot1);
		onSaveState(stateName, 0);
	}

	protected void onKeyQuickLoad() {
		String stateName = getString(R.string.title_state_slot1);
		onLoadState(stateName, 0);
	}

	protected void onKeyFastForward() {
		// Any speed other than 1.0, including the slow ones, counts as on and switches back to
		// 1.0.
		if (mFrameSkipHelper.getSpeed() == 1.0f)
			setSpeed(mFFSpeed);
		else
			setSpeed(1.0f);
	}

	// Popup menu
	/** Show popup menu */
	@SuppressLint("NewApi")
	protected void showPopupMenu() {
		// Get menu button
		View menuButton = mView.getMenuButton();

		// Pause
		pauseEmulation();

		// Show popup
		if (menuButton != null && EmuEnvironment.isHoneycombOrLater()) {
			// Select anchor
			// Use right side anchor in landscape mode
			if (mLayout.isLandscape())
				menuButton = mLandMenuAnchor;

			// Show menu
			PopupMenu popupMenu = new PopupMenu(this, menuButton);

			// Set gravity
			if (EmuEnvironment.isMarshmallowOrLater())
				popupMenu.setGravity(Gravity.RIGHT);

			// Setup items
			onPrepareOptionsMenu(popupMenu.getMenu());

			// Listener
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return onOptionsItemSelected(item);
						}
					});

			// Set popup object
			if (EmuEnvironment.isIceCreamSandwichOrLater()) {
				// Kept only on Ice Cream Sandwich and later, where the dismiss listener clears it;
				// updateLayout dismisses it on a layout change.
				mPopupMenu = popupMenu;

				popupMenu
						.setOnDismissListener(new PopupMenu.OnDismissListener() {
							@Override
							public void onDismiss(PopupMenu menu) {
								mPopupMenu = null;
							}
						});
			}

			// Show
			popupMenu.show();
		} else {
			// Execute thread to send key event
			MenuKeyEventSender keyEventSender = new MenuKeyEventSender();
			// Without a menu button view, or on older platforms, a menu key event is sent instead.
			keyEventSender.execute();
		}
	}

	// Service
	private void backupPrevSaveState(String romPath) {
		// Entry i of the auto-save list pairs with entry i of the previous-auto-save list. Missing
		// sources are skipped, and a failure on one file does not stop the others.
		if (!EmuEngine.isOpened()) {

			ArrayList<String> srcList = SaveFileName
					.getAutoSaveStateFileList(romPath);
			ArrayList<String> dstList = SaveFileName
					.getPrevAutoSaveStateFileList(romPath);

			// Copy save state files
			for (int i = 0; i < srcList.size(); i++) {
				try {
					File srcFile = new File(srcList.get(i));
					if (!srcFile.exists())
						continue;

					File dstFile = new File(dstList.get(i));
					// An existing backup is removed first so the rename does not collide with it;
					// the rename is then tried up to ERROR_RETRY times.
					if (dstFile.exists())
						dstFile.delete();

					// Rename with retry
					for (int retry = 0; retry < ERROR_RETRY; retry++) {
						if (srcFile.renameTo(dstFile))
							break;
					}

					// Copy file
					DataImporter.copyFile(dstFile, srcFile);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Exiting with save keeps the current auto save, so the backup made at launch is no longer
	 * needed.
	 */
	private void deletePrevSaveState() {
		// If running
		if (EmuEngine.isOpened()) {
			// Get the save state path
			String romPath = EmuEngine.getROMFullPath();
			ArrayList<String> list = SaveFileName
					.getPrevAutoSaveStateFileList(romPath);

			// Delete save state files
			for (int i = 0; i < list.size(); i++) {
				try {
					File file = new File(list.get(i));
					file.delete();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Stops and closes first: stopEmulation writes a fresh auto save, which the restored backup
	 * then replaces. romPath is read before the engine closes.
	 */
	private void rollbackPrevSaveState() {
		// If running
		if (EmuEngine.isOpened()) {
			// Get the save state path
			String romPath = EmuEngine.getROMFullPath();

			// Close
			stopEmulation();
			closeROM();

			ArrayList<String> srcList = SaveFileName
					.getPrevAutoSaveStateFileList(romPath);
			ArrayList<String> dstList = SaveFileName
					.getAutoSaveStateFileList(romPath);

			// Move save state files
			for (int i = 0; i < srcList.size(); i++) {
				try {
					File srcFile = new File(srcList.get(i));
					File dstFile = new File(dstList.get(i));

					// Delete dst file
					if (dstFile.exists()) {
						// The destination is deleted before the rename, each with up to
						// ERROR_RETRY attempts.
						for (int retry = 0; retry < ERROR_RETRY; retry++) {
							if (dstFile.delete())
								break;
						}
					}

					// Rename src file
					if (srcFile.exists()) {
						for (int retry = 0; retry < ERROR_RETRY; retry++) {
							if (srcFile.renameTo(dstFile))
								break;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	private String getPlayTime() {
		long hour;
		long min;
		long sec;

		// Counts assume 60 frames per second: 216000 frames per hour, 3600 per minute and 60 per
		// second. For example, 219660 frames is 1 hour, 1 minute and 1 second, shown as "1:01:01",
		// and 3660 frames is shown as "1:01". Leftover frames under a second are dropped.
		hour = (mTotalFrames / 216000);
		min = ((mTotalFrames % 216000) / 3600);
		sec = ((mTotalFrames % 216000) % 3600 / 60);

		if (hour > 0) {
			// Minutes and seconds are zero-padded; hours are left out when zero.
			return String.format("%1$d:%2$02d:%3$02d", hour, min, sec);
		} else {
			return String.format("%1$d:%2$02d", min, sec);
		}
	}
}
