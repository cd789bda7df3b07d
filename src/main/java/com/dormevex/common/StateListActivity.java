/*
 * Shows the save-state slots for the ROM path passed in the starting intent, in either save or
 * load mode, and returns the slot the user picks to the caller through setResult. onCreate reads
 * the extras, then makeStateList fills mStateList through createStateItem, which checks whether
 * each save file exists, loads its thumbnail and formats its timestamp. StateAdapter draws rows
 * straight from mStateList. A tap returns the slot, and a long press offers deletion of that
 * slot's files. mEmptyBitmap is the shared fallback thumbnail, so it must exist before the list is
 * built.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.dormevex.engine.EmuEngine;
import com.dormevex.johngbalite.R;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;

public class StateListActivity extends Activity implements AdapterView.OnItemClickListener {

	// save or load
	public static final String INTENT_SAVE = "save";

	// save file path
	public static final String INTENT_SAVEPATH = "path";

	// state name to restore
	public static final String INTENT_STATENAME = "state_name";

	// state id to restore
	// -1               : prev auto save
	// -2               : undo save
	// -100(ERROR_CODE) : do not restore. and error
	public static final String INTENT_STATEID = "state_id";

	/**
	 * Numbered slots use ids 0 to 9, so these negative ids never collide with a real slot.
	 */
	public static final int STATEID_ERROR = -100;
	public static final int STATEID_PREV = -1;
	public static final int STATEID_UNDO = -2;

	/**
	 * In load mode the order is PREV, UNDO, then slots 0 to 9 (12 rows); in save mode it holds
	 * only the ten slots. It stays empty when the engine is not open.
	 */
	private ArrayList<StateItem> mStateList = new ArrayList<StateItem>();
	private StateAdapter mAdapter = null;

	private boolean mSave = false;
	private String mRomPath = null;
	/**
	 * One blank bitmap is shared by every item without a thumbnail; deleteState compares against
	 * it so that this shared instance is never recycled there.
	 */
	private Bitmap mEmptyBitmap = null;

	/**
	 * Each lifecycle hook forwards to Enhance between the injection markers, placed after super as
	 * the annotation's insertion location says.
	 */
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

	/**
	 * Unlike onStart and onResume, the pause hook runs before super.onPause.
	 */
	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onResume() {
		super.onResume();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResume(this);
		InjectionUtils.END_INJECTION();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		setContentView(R.layout.statelist);

		setStyles();
		// This must come before makeStateList, because createStateItem falls back to this bitmap.
		mEmptyBitmap = BitmapUtil.createBlankBitmap();

		// read intent extras
		Intent intent = getIntent();
		// A missing extra means load mode.
		mSave = intent.getBooleanExtra(INTENT_SAVE, false);
		setTitle(getString(mSave ? R.string.title_statelist_save : R.string.title_statelist_load));
		mRomPath = intent.getStringExtra(INTENT_SAVEPATH);

		makeStateList(mRomPath);

		// The adapter reads mStateList directly, so the list must already be filled here.
		mAdapter = new StateAdapter(this);
		ListView listView = (ListView) findViewById(R.id.listView_state);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// This registers the activity so that long presses reach onCreateContextMenu and
		// onContextItemSelected.
		listView.setOnCreateContextMenuListener(this);

	}

	@Override
	public void onDestroy() {
		Enhance.onActivityDestroy(this);
		// Items without a thumbnail point at the shared blank bitmap, so that bitmap is recycled
		// through them as well.
		if (mStateList != null) {
			for (int i = 0; i < mStateList.size(); i++) {
				Bitmap bmp = mStateList.get(i).bitmap;
				if (bmp != null) {
					bmp.recycle();
				}
			}
		}
		super.onDestroy();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityBackPressed(this);
		InjectionUtils.END_INJECTION();
		super.onBackPressed();

	}

	@Override
	@Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent) {
		InjectionUtils.START_INJECTION();
		// Intents with this action are handed to Enhance instead of being broadcast.
		if (intent.getAction().equals("com.fgl.INVOKE")) {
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
		// The intent reaches the system only when Enhance declines to intercept it.
		if (!Enhance.interceptIntent(this, intent)) {
			InjectionUtils.END_INJECTION();
			super.startActivity(intent);
		}
	}

	private void setStyles() {
		// Uses the orientation stored in preferences; if nothing is stored, the system decides.
		setRequestedOrientation(EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	}

	// create ArrayList<StateItem>
	private void makeStateList(String romPath) {
		// With no open engine the list stays empty, and the screen shows no rows.
		if (!EmuEngine.isOpened()) {
			return;
		}

		StateItem item;

		// Only load mode offers the startup and undo states, which can be restored but not written
		// from this screen.
		if (!mSave) {
			// load
			// prev auto save state
			item = createStateItem(STATEID_PREV, SaveFileName.getPrevAutoSaveStatePath(romPath),
					SaveFileName.getPrevAutoSaveBitmapPath(romPath));
			mStateList.add(item);

			// undo state
			item = createStateItem(STATEID_UNDO, SaveFileName.getUndoSaveStatePath(this, romPath),
					SaveFileName.getUndoSaveStateBitmapPath(this, romPath));
			mStateList.add(item);
		}

		// normal save state
		for (int i = 0; i < 10; i++) {
			item = createStateItem(i, SaveFileName.getSaveStatePath(romPath, i),
					SaveFileName.getSaveStateBitmapPath(romPath, i));
			mStateList.add(item);
		}
	}

	private StateItem createStateItem(int id, String saveFilePath, String bitmapFilePath) {
		StateItem item = new StateItem();

		item.id = id;
		item.saveFilePath = saveFilePath;
		item.bitmapFilePath = bitmapFilePath;

		File file = new File(item.saveFilePath);

		// set name string
		switch (id) {
			case STATEID_PREV :
				item.name = getString(R.string.title_state_startup);
				break;
			case STATEID_UNDO :
				item.name = getString(R.string.title_state_undo);
				break;
			case 0 :
				item.name = getString(R.string.title_state_slot1);
				break;
			default :
				// Ids are shown one-based, so id 4 is labelled with the slot title followed by 5.
				item.name = getString(R.string.title_state_slot) + (id + 1);
				break;
		}

		// load thumbnail bitmap; on failure the blank bitmap is used
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Keeps the stored pixel size instead of scaling the image to the screen density.
			options.inScaled = false;
			Bitmap orgBmp = BitmapFactory.decodeFile(item.bitmapFilePath, options);
			item.bitmap = BitmapUtil.getCroppedBitmap(orgBmp);
			orgBmp.recycle();
		}
		catch (Exception e) {
		}

		if (item.bitmap == null) {
			item.bitmap = mEmptyBitmap;
		}

		// Whether a slot counts as empty depends only on its save file; a leftover thumbnail does
		// not make it filled.
		if (!file.exists()) {
			item.empty = true;
			item.time = getString(R.string.title_state_empty);
		}
		else {
			item.empty = false;
			item.time = getStateTime(file);
		}

		return item;
	}

	private String getStateTime(File file) {
		// The file's modification time is formatted with the default locale, as date then time.
		Date date = new Date(file.lastModified());
		return DateFormat.getDateInstance().format(date) + " " + DateFormat.getTimeInstance().format(date);
	}

	// ///////////////////////////////////////////////////////////
	// adapter class for listView
	public class StateAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public StateAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mStateList.size();
		}

		@Override
		public Object getItem(int position) {
			return mStateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; the slot id lives in StateItem.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled by the ListView, so each field is set again on every call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.statelist_item, null);
			}

			StateItem item = mStateList.get(position);

			// image
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView_state_image);
			imageView.setImageBitmap(item.bitmap);

			// title
			TextView textView = (TextView) convertView.findViewById(R.id.textView_state_name);
			textView.setText(item.name);
			// Empty slots are drawn disabled, which makes them look greyed out.
			textView.setEnabled(!item.empty);

			// info
			textView = (TextView) convertView.findViewById(R.id.textView_state_time);
			textView.setText(item.time);
			textView.setEnabled(!item.empty);

			return convertView;
		}
	}

	/**
	 * One row of the list; empty reflects whether the save file existed when the item was built,
	 * or was deleted.
	 */
	class StateItem {
		public int id;
		public Bitmap bitmap;
		public String name;
		public String time;
		public String saveFilePath;
		public String bitmapFilePath;
		public boolean empty;
	}

	// ///////////////////////////////////////////////////////////
	// item click listener
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// read stateList
		ListView listView = (ListView) parent;
		StateItem item = (StateItem) listView.getItemAtPosition(position);

		// Saving may target any slot, empty or not, while loading accepts only slots that have a
		// file. Tapping an empty slot in load mode does nothing and keeps the screen open.
		if (mSave || !item.empty) {
			// set result
			Intent intent = new Intent();
			intent.putExtra(INTENT_STATENAME, item.name);
			// The caller receives -1, -2 or 0 to 9.
			intent.putExtra(INTENT_STATEID, item.id);
			setResult(Activity.RESULT_OK, intent);

			finish();
		}
	}

	// ///////////////////////////////////////////////////////////
	// for context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		// The same delete menu is shown for every row, and deleteState decides whether anything
		// happens.
		inflater.inflate(R.menu.statelist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.menu_statelist_delete:
			deleteState(info.position);
			break;
		}

		// Returns the superclass result even after a deletion was handled.
		return super.onContextItemSelected(item);
	}

	private void deleteState(int position) {
		StateItem item = mStateList.get(position);

		// The startup auto-save can never be deleted here, while the undo state and the numbered
		// slots can.
		if (!item.empty && (item.id != STATEID_PREV)) {
			// delete state
			if ((item.bitmap != null) && !item.bitmap.equals(mEmptyBitmap)) {
				item.bitmap.recycle();
				item.bitmap = mEmptyBitmap;
			}

			File file = new File(item.saveFilePath);
			// The results of both deletes are ignored, and the row is marked empty regardless.
			file.delete();

			File bitmapFile = new File(item.bitmapFilePath);
			bitmapFile.delete();

			item.empty = true;
			item.time = getString(R.string.title_state_empty);

			// Redraws the list so the row shows the empty label and the disabled text.
			mAdapter.notifyDataSetChanged();
		}
	}
};
