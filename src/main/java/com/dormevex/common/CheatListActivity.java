/*
 * Shows the cheat codes stored for one ROM as a check-box list, where the user turns codes on and
 * off, adds or edits them in a dialog, and deletes them from a long-press menu. onCreate loads the
 * codes into mCheat from the ROM path in the launching intent, and initCheatList puts the same
 * CheatCode objects into mAdapter in the same order, so list position i is cheat i in mCheat. The
 * handlers below change both lists together to keep that alignment, copy check marks into each
 * CheatCode's enabled flag, and onPause writes mCheat back to file.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.dormevex.common.EmuCheat.CheatCode;

import com.dormevex.johngbalite.R;

public class CheatListActivity extends Activity implements OnItemClickListener {
	/**
	 * The ROM path handed to mCheat.init is read from the launching intent under this key.
	 */
	public static final String	INTENT_ROMPATH = "path";
	/**
	 * The adapter holds this object's CheatCode instances, so a change made to a CheatCode through
	 * either one is seen by both; it is released and set to null in onDestroy.
	 */
	protected EmuCheat					mCheat = new EmuCheat();
	/**
	 * Stays null until initCheatList runs from onCreate.
	 */
	protected ArrayAdapter<CheatCode>	mAdapter = null;

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart() {
		// Enhance is told of each lifecycle step: here and in onStop and onResume after super,
		// while onPause and onDestroy call it before super.
		super.onStart(); InjectionUtils.START_INJECTION(); Enhance.onActivityStart(this); InjectionUtils.END_INJECTION();
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStop() {
		super.onStop(); InjectionUtils.START_INJECTION(); Enhance.onActivityStop(this); InjectionUtils.END_INJECTION();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);

		setContentView(R.layout.cheatlist);

		Button bt = (Button)findViewById(R.id.buttonAdd);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showCheatCodeDialog(null);
			}
		});
		bt = (Button)findViewById(R.id.buttonHelp);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showHelpDialog();
			}
		});

		// The Add and Help buttons are hidden only on Honeycomb or later with a touch screen; the
		// same actions stay reachable through the options menu handled in onOptionsItemSelected.
		boolean b = EmuEnvironment.isHoneycombOrLater();
		if (!EmuEnvironment.isExistTouchScreen(this)) {
			b = false;
		}
		if(b) {
			bt = (Button)findViewById(R.id.buttonAdd);
			bt.setVisibility(View.GONE);
			bt = (Button)findViewById(R.id.buttonHelp);
			bt.setVisibility(View.GONE);
		}

		final String romPath = getIntent().getStringExtra(INTENT_ROMPATH);

		// Must run before initCheatList, which reads getCount and getCheatCode from mCheat.
		mCheat.init(romPath, false);
		initCheatList();
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onResume() {
		super.onResume(); InjectionUtils.START_INJECTION(); Enhance.onActivityResume(this); InjectionUtils.END_INJECTION();
	}
	@Override
	public void onPause()
	{
		Enhance.onActivityPause(this);
		// Saving on every pause writes changed enabled flags, names and codes whenever the screen
		// leaves the foreground, not only when back is pressed.
		mCheat.saveFile();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		Enhance.onActivityDestroy(this);
		// After this, any use of mCheat would throw a NullPointerException.
		mCheat.uninit(false);
		mCheat = null;
		super.onDestroy();
	}

	private void initCheatList() {
		// The multiple-choice row layout gives each row a check box; ArrayAdapter takes each row's
		// text from CheatCode.toString.
		mAdapter = new ArrayAdapter<EmuCheat.CheatCode>(this, android.R.layout.simple_list_item_multiple_choice);

	    final ListView lv = (ListView)findViewById(R.id.listView_cheat);
		lv.setOnItemClickListener(this);
		// Long-pressing a row calls onCreateContextMenu on this activity.
		lv.setOnCreateContextMenuListener(this);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Keeps row clicks going to onItemClick instead of letting the check box take focus.
		lv.setItemsCanFocus(false);
		
		final int count = mCheat.getCount();
		for (int i=0; i<count; i++) {
			final CheatCode cc = mCheat.getCheatCode(i);
			mAdapter.add(cc);
		}
		lv.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		
		// Check marks are set in a second pass because ListView.setAdapter clears the checked
		// states; each position i gets cheat i's enabled flag.
		for (int i=0; i<count; i++) {
			final CheatCode cc = mCheat.getCheatCode(i);
			lv.setItemChecked(i, cc.enabled);
		}
	}

	@Override
	@Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Enhance sees the result before super handles it.
		InjectionUtils.START_INJECTION(); Enhance.onActivityResult(this, requestCode, resultCode, data); InjectionUtils.END_INJECTION();
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void showHelpDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.help_dialog, null);
		TextView tv = (TextView)layout.findViewById(R.id.textView_help);
		tv.setText(R.string.msg_cheat_help);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.menu_help);
		builder.setPositiveButton(R.string.button_ok, null);
		builder.show();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent) {
		InjectionUtils.START_INJECTION();
		// An intent with action "com.fgl.INVOKE" goes to Enhance.emulateBroadcastReceive and is
		// not sent by the system; every other intent goes to super.
		if (intent.getAction().equals("com.fgl.INVOKE")) {
			Enhance.emulateBroadcastReceive(this, intent);
		} else {
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(intent);
		}
	}

	/**
	 * Upper-cases, drops carriage returns and turns each space into a line break, so "ab12
	 * cd34\r\n" becomes "AB12\nCD34\n"; the non-empty lines are then trimmed and joined with "\n".
	 */
	protected String formatCode(String v) {
		String s = "";
		v = v.toUpperCase().replace("\r", "").replace(" ", "\n");
		// The loop has no bound and ends only when getStringLine returns null.
		for (int i=0; ; i++) {
			String line = EmuCheat.getStringLine(v, i);
			if (line == null) break;
			if (line.length() != 0) {
				if (s.length() != 0) s += "\n";
				s += line.trim();
			}
		}
		return s;
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void startActivity(Intent intent) {
		InjectionUtils.START_INJECTION();
		if (! Enhance.interceptIntent(this,intent)) {
			InjectionUtils.END_INJECTION();
			super.startActivity(intent);
		}
	}

	/**
	 * A null cc means a new cheat; a non-null cc is edited in place. The name field starts with
	 * the default title, replaced by cc.name when present, and is fully selected so typing
	 * overwrites it.
	 */
	protected void showCheatCodeDialog(final CheatCode cc) {
		
		final LayoutInflater inflater = LayoutInflater.from(this);
		final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.cheat_dialog, null);
		final EditText editTextName = (EditText)layout.findViewById(R.id.editTextCheatName);
		final EditText editTextCode = (EditText)layout.findViewById(R.id.editTextCheatCode);

		editTextName.setText(R.string.title_new_cheat_code);
		if (cc != null) {
			if (cc.name != null) {
				editTextName.setText(cc.name);
			}
			if (cc.code != null) {
				editTextCode.setText(cc.code);
			}
		}
		editTextName.selectAll();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle((cc == null ? R.string.menu_add : R.string.menu_edit));
		// The buttons get null listeners here and View listeners after show, because a
		// DialogInterface listener would close the dialog on any click; this way an invalid code
		// keeps the dialog open for correction.
		builder.setPositiveButton(R.string.button_ok, null);
		builder.setNeutralButton(R.string.menu_help, null);
		builder.setNegativeButton(R.string.button_cancel, null);
		
		final AlertDialog dlg = builder.show();
		Button bt = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String name = editTextName.getText().toString();
				String code = editTextCode.getText().toString();
				// The code is normalized before it is checked and stored, so mCheat keeps the
				// formatted text.
				code = formatCode(code);
				if (!EmuCheat.isValidCheatCode(code)) {
					Toast.makeText(CheatListActivity.this, R.string.msg_error_invalid_cheat_code, Toast.LENGTH_SHORT).show();
				} else {
					if (cc == null) {
						// When add fails, a toast is shown and the dialog stays open. On success
						// the new entry is read back from the last position, getCount() - 1, and
						// the same object is added to the adapter so positions stay aligned.
						if (! mCheat.add(name, code, true)) {
							Toast.makeText(CheatListActivity.this, R.string.msg_error_add_cheat, Toast.LENGTH_SHORT).show();
							return;
						} else {
							int pos = mCheat.getCount() - 1;
							CheatCode cc = mCheat.getCheatCode(pos);
							mAdapter.add(cc);
							mAdapter.notifyDataSetChanged();
							// A new row is unchecked by default, so it is checked only when the
							// new cheat is enabled.
							if (cc.enabled) {
			                    final ListView lv = (ListView)findViewById(R.id.listView_cheat);
								lv.setItemChecked(pos, true);
							}
						}
					} else {
						// This is the object mCheat holds, so no call to mCheat is needed;
						// notifyDataSetChanged redraws the row text.
						cc.name = name;
						cc.code = code;
						mAdapter.notifyDataSetChanged();
					}
					// Reached only after success; an invalid code or a failed add leaves the
					// dialog open.
					dlg.dismiss();
				}
			}
		});
		bt = dlg.getButton(DialogInterface.BUTTON_NEUTRAL);
		// A View listener on the neutral button opens help on top without closing the cheat
		// dialog.
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showHelpDialog();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.cheatlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_cheatlist_add:
			showCheatCodeDialog(null);
			return true;
		case R.id.menu_cheatlist_help:
			showHelpDialog();
			return true;
		}
		// Unknown menu items are also reported as handled.
		return true;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			int position, final long id) {

	    final ListView lv = (ListView)parent;

		final CheatCode cc = mCheat.getCheatCode(position);
		// In multiple-choice mode the ListView has already flipped the row's check state before
		// this listener runs, so the flag takes the new state; position matches the mCheat index
		// through the aligned lists.
		cc.enabled = lv.isItemChecked(position);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.cheatlist_ctx, menu);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterContextMenuInfo menuinfo;
		menuinfo = (AdapterContextMenuInfo)item.getMenuInfo();
		// Uses the row position as the mCheat index, which holds only while adapter and mCheat
		// stay aligned.
		final CheatCode cc = mCheat.getCheatCode(menuinfo.position);

		switch (item.getItemId()) {
		case R.id.menu_cheatlist_edit:
			showCheatCodeDialog(cc);
			break;
		case R.id.menu_cheatlist_delete:
			// The cheat is removed from the adapter by object and from mCheat by position, which
			// keeps the two lists aligned. The list keeps its check marks by position, so those
			// from the removed row on are set again.
			mAdapter.remove(cc);
			mCheat.remove(menuinfo.position);
			final ListView lv = (ListView)findViewById(R.id.listView_cheat);
			// Example: with three cheats, deleting position 1 leaves a count of 2; i = 1 takes the
			// old third cheat's flag, and i = 2 fails the i < count test and clears the mark left
			// on the old last row.
			for (int i=menuinfo.position; i<=mCheat.getCount(); i++) {
				lv.setItemChecked(i, i < mCheat.getCount() && mCheat.getCheatCode(i).enabled);
			}
			break;
		}
		// Both cases still return what super reports.
		return super.onContextItemSelected(item);
	}
	/**
	 * Returns true as soon as one cheat is enabled; an empty list returns false.
	 */
	private boolean isEnableCheat() {
		for (int i=0; i<mCheat.getCount(); i++) {
			final CheatCode cc = mCheat.getCheatCode(i);
			if (cc.enabled) return true;
		}
		return false;
	}
	@Override
	public void onBackPressed() {
		Enhance.onActivityBackPressed(this);
		// With no enabled cheat, back closes at once; otherwise a dialog asks first, and only OK
		// calls finish.
		if (! isEnableCheat()) {
			super.onBackPressed();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_cheat);
			builder.setMessage(R.string.msg_cheat_confirm);
			builder.setNegativeButton(R.string.button_cancel, null);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					finish();
				}
			});
			builder.show();
		}
	}
}
