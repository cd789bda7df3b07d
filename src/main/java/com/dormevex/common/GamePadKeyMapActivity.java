/*
 * Edits the button mapping of one game pad and stores it through GamePadDevice. onCreate loads the
 * device for a save ID, with saved state taking priority over the intent. initControls then builds
 * a list with a name header row followed by one row per device button, each showing its assigned
 * key. Choosing a button row, by tap or by the context menu edit item, starts
 * GamePadKeyDetectActivity with the pad's identity, and onActivityResult writes the returned key
 * code into that Button; the clear item resets it to 0. Every change, including name and player
 * edits made in dialogs, goes through savePreferences, which writes nothing until a pad name or
 * descriptor is known.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;

import com.dormevex.johngbalite.R;

/**
 * KeyMap Editor Activity
 */
public class GamePadKeyMapActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

	/**
	 * ListView
	 */
	private ListView mListView = null;

	/**
	 * GamePadDevice
	 */
	private GamePadDevice mDevice = null;

	/**
	 * Adapter
	 */
	private KeyMapAdapter mAdapter = null;

	/**
	 * 名前行のビュー
	 */
	private View mNameView = null;

	/**
	 * プレイヤー名のレイアウト
	 */
	private View mPlayerView = null;

	/**
	 * LayoutInflater
	 */
	private LayoutInflater mInflater;

	/**
	 * 保存IDキー
	 */
	public static final String INTENT_SAVEID = "SaveID";
	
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

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		setContentView(R.layout.gamepad_keymap);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// -1 means no saved device: the new GamePadDevice keeps its defaults and the first
		// detected press identifies the pad. A saved-state ID wins over the intent extra, so a
		// recreated activity reopens the same device.
		int saveId;
		// インテントで送られたSaveID取得
		saveId = getIntent().getIntExtra(INTENT_SAVEID, -1);

		// あった場合、インスタンス記憶を優先
		if (savedInstanceState != null)
			saveId = savedInstanceState.getInt(INTENT_SAVEID, -1);

		// GamePadDeviceクラス作成
		mDevice = new GamePadDevice(this);

		// データ存在
		if (saveId != -1) {
			mDevice.loadPreferences(this, saveId);
		}

		initControls();
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onDestroy() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityDestroy(this);
		InjectionUtils.END_INJECTION();
		super.onDestroy();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the device's save ID so onCreate can reload it after the activity is recreated.
		outState.putInt(INTENT_SAVEID, mDevice.getSaveId());
	}

	/**
	 * GamePadDeviceを保存
	 */
	private void savePreferences() {
		// Before any key has been detected, the pad has neither a device name nor a descriptor, so
		// clearing or renaming at that stage only changes memory.
		if (mDevice.getDeviceName().isEmpty()
				&& mDevice.getDescriptor().isEmpty())
			return;
		// A missing display name is filled from the pad's device name, or from the generic new-pad
		// string when only a descriptor is known, and the header row is refreshed to show it.
		if (mDevice.getName().isEmpty()) {
			mDevice.setName(mDevice.getDeviceName().isEmpty() ? getString(R.string.title_gamepad_name_new) : mDevice.getDeviceName());
			updateNameText();
		}
		mDevice.savePreferences(this);
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void onBackPressed() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityBackPressed(this);
		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}
	
	/**
	 * コントロールの設定
	 */
	private void initControls() {
		mListView = (ListView) findViewById(R.id.listView_keymap);

		mListView.setOnItemClickListener(this);
		mListView.setOnCreateContextMenuListener(this);

		// NAME行のレイアウトの作成
		mNameView = mInflater.inflate(
				android.R.layout.simple_list_item_2,
				null);
		((TextView) mNameView.findViewById(android.R.id.text1))
				.setText(R.string.title_gamepad_name);
		// The header must be added before setAdapter. It shifts list positions by one, which is
		// why the handlers use the row id, the index within mAdapter, instead of the position.
		mListView.addHeaderView(mNameView);
		
		mAdapter = new KeyMapAdapter(this);
		// The adapter holds the Button objects returned by the device; onClear and
		// onActivityResult edit those objects before calling savePreferences.
		for (int i = 0; i < mDevice.getButtons().size(); i++) {
			mAdapter.add(mDevice.getButtons().get(i));
		}

		mListView.setAdapter(mAdapter);
		
		updateNameText();
		updatePlayerText();
	}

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
	
	private void updateNameText() {
		TextView textView = (TextView) mNameView.findViewById(android.R.id.text2);
		// Shows the chosen name, or the new-pad string when there is none, followed by the device
		// name in parentheses when known. For example, name "Left" and device "Gamepad 1" give
		// "Left (Gamepad 1)".
		String name = mDevice.getName().isEmpty() ? getString(R.string.title_gamepad_name_new) : mDevice.getName();
		textView.setText( mDevice.getDeviceName().isEmpty() 
				? name :
					name + " (" + mDevice.getDeviceName() + ")");
	}
	
	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void startActivity(Intent intent) {
		InjectionUtils.START_INJECTION();
		if (!Enhance.interceptIntent(this, intent)) {
			InjectionUtils.END_INJECTION();
			super.startActivity(intent);
		}
	}

	private void updatePlayerText() {
		if( mPlayerView != null ) {
			TextView textView = (TextView) mPlayerView.findViewById(android.R.id.text2);
			textView.setText(mDevice.getPlayerName());
		}
	}
	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android
	 * .view.ContextMenu, android.view.View,
	 * android.view.ContextMenu.ContextMenuInfo)
	 */
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Header rows have no edit or clear actions, so no menu is inflated for them.
		AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (amenuInfo.targetView == mNameView) {
			return;
		}
		if (amenuInfo.targetView == mPlayerView) {
			return;
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gamepad_keymap_ctx, menu);
		return;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.view.View.OnCreateContextMenuListener#onContextItemSelected(android
	 * .view.MenuItem)
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// amenuInfo.id is the Button's index within mAdapter, because the header is not part of
		// the adapter.
		AdapterView.AdapterContextMenuInfo amenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.menu_gamepad_keymap_edit:
			onEdit((int) amenuInfo.id);
			break;
		case R.id.menu_gamepad_keymap_clear:
			onClear((int) amenuInfo.id);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Passes the pad's stored identity so the detect screen can refuse presses from another pad;
	 * position comes back in the result to say which Button to update. onActivityResult does not
	 * check request code 0.
	 */
	private void onEdit(int position) {
		
		Intent intent = new Intent(this, GamePadKeyDetectActivity.class);
		intent.putExtra(GamePadKeyDetectActivity.INTENT_POSITION, position);
		intent.putExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME, mDevice.getDeviceName());
		intent.putExtra(GamePadKeyDetectActivity.INTENT_MOGA, mDevice.getMoga());
		intent.putExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR, mDevice.getDescriptor());
		
		startActivityForResult(intent, 0);
	}
	
	private void onClear(int position) {
		GamePadDevice.Button b = mAdapter.getItem(position);
		// Key code 0 marks a button as unassigned; onActivityResult never stores 0.
		b.keyCode = 0;
		mAdapter.notifyDataSetChanged();
		savePreferences();
	}

	/**
	 * 名前の編集
	 */
	private void onEditName() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_gamepad_name));
		// Setup EditText
		final EditText editText = new EditText(this);
		editText.setText(mDevice.getName());
		editText.setSingleLine();
		builder.setView(editText);

		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok, null);

		// The OK listener is attached after show instead of through setPositiveButton, so the
		// dialog stays open when the input is empty or rejected; only a valid name reaches
		// dismiss.
		final AlertDialog dlg = builder.show();
		Button button = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String input = editText.getText().toString();
				if (input.length() == 0) {
					return;
				}
				
				// 使用できない文字はエラーとする
				char[] unableChars = { '.', '*', '/', '\\', '"', ':', '?', '<',
						'>', '|' };
				// A name containing any of these path characters is refused with a toast, and the
				// dialog stays open for correction.
				for (int i = 0; i < unableChars.length; i++) {
					if (input.contains("" + unableChars[i])) {
						// エラーメッセージ表示
						Toast.makeText(GamePadKeyMapActivity.this,
								R.string.msg_gamepad_error_invalidchar,
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// The name is written only if the pad is already identified; otherwise it stays in
				// memory until a key is detected.
				mDevice.setName(input);
				savePreferences();
				updateNameText();
				dlg.dismiss();
			}
		});
	}

	/**
	 * プレイヤー名
	 */
	private void onEditPlayer() {
		// The list index is the stored player value: 0 for automatic, 1 and 2 for the players.
		// mDevice.getPlayer() preselects the current choice.
		String items[] = { 
				getString(R.string.title_gamepad_player_auto),
				getString(R.string.title_gamepad_player1),
				getString(R.string.title_gamepad_player2),
			};
			
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_gamepad_player);
		// Setup Button
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setSingleChoiceItems(items, mDevice.getPlayer(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking an item applies and saves it at once; the dialog has no OK
						// button.
						mDevice.setPlayer(which);
						savePreferences();
						updatePlayerText();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.
	 * widget .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The name header is handled first because its id is not a Button index; every other row
		// goes to key detection with its adapter index.
		if (view == mNameView) {
			onEditName();
			return;
		} else if (view == mPlayerView) {
			onEditPlayer();
			return;
		}
		onEdit((int)id);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled detection, whether by timeout, touch or back, arrives with no data and
		// changes nothing.
		if( data == null )
			return;
		if ( resultCode != Activity.RESULT_OK ) 
			return;
		
		int position = data.getIntExtra(GamePadKeyDetectActivity.INTENT_POSITION, -1);
		String deviceName = data.getStringExtra(GamePadKeyDetectActivity.INTENT_DEVICENAME);
		boolean moga = data.getBooleanExtra(GamePadKeyDetectActivity.INTENT_MOGA, mDevice.getMoga());
		int keyCode = data.getIntExtra(GamePadKeyDetectActivity.INTENT_KEYCODE, 0);
		String deviceDescriptor = data.getStringExtra(GamePadKeyDetectActivity.INTENT_DESCRIPTOR);
		
		// Results without a position, without any pad identity, or with key code 0 are ignored,
		// since 0 would mean unassigned.
		if( position == -1 )
			return;
		if( deviceName.isEmpty() && deviceDescriptor.isEmpty() )
			return;
		if( keyCode == 0 )
			return;

		// The first successful detection identifies the pad: device name, descriptor and display
		// name are filled only where still empty, so later results never replace them.
		if( mDevice.getDeviceName().isEmpty() ) {
			mDevice.setDeviceName(deviceName);
			updateNameText();
		}
		if( mDevice.getDescriptor().isEmpty() ) {
			mDevice.setDescriptor(deviceDescriptor);
		}
		if( mDevice.getName().isEmpty() ) {
			mDevice.setName(deviceName);
			updateNameText();
		}
		
		
		// A key may drive only one button. If Button 2 has key 96 and 96 is now detected for
		// Button 5, Button 2 is reset to 0. The loop runs before the assignment, so a target that
		// already held that key ends up with it again.
		for(int i = 0; i < mAdapter.getCount(); ++i ) {
			GamePadDevice.Button b = mAdapter.getItem(i);
			if( b.keyCode == keyCode ) {
				b.keyCode = 0;
			}
		}
		
		GamePadDevice.Button b = mAdapter.getItem(position);
		b.keyCode = keyCode;
		// The MOGA flag from the last detection is stored for the pad and sent to the next
		// detection by onEdit.
		mDevice.setMoga(moga);
		savePreferences();
		// Refreshes the rows after saving so the key names shown match the stored codes.
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * アダプター
	 */
	private class KeyMapAdapter extends ArrayAdapter<GamePadDevice.Button> {

		/**
		 * コンストラクタ
		 * 
		 * @param context
		 */
		private KeyMapAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_2);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list supplies one; otherwise inflates the two-line
			// layout.
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(android.R.layout.simple_list_item_2,
						null);
			}
			GamePadDevice.Button button = getItem(position);

			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			// Line one shows the button's label resource and line two the key name that KeyName
			// gives for its key code.
			textView.setText(getString(button.resId));

			TextView textViewKey = (TextView) view
					.findViewById(android.R.id.text2);
			textViewKey.setText(KeyName.getKeyName(GamePadKeyMapActivity.this, button.keyCode));

			return view;
		}
	}
}
