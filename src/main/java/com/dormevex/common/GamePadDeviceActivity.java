/*
 * Shows the stored gamepad devices as a multiple-choice list in which each row's check mark
 * mirrors the device's enable flag and is saved as soon as it is tapped. The list is reloaded from
 * GamePadDevice.loadPreferences and sorted by name. After each reload, the adapter, the per-row
 * check states and the empty-list message are refreshed together. Adding or editing a device opens
 * GamePadKeyMapActivity for a result, passing -1 as the save id for a new device, and the whole
 * list reloads when that activity returns. Deleting asks for confirmation, clears the device's
 * stored preferences and removes it from the adapter. Lifecycle, broadcast and startActivity
 * overrides forward events to Enhance.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;

import java.util.Comparator;

import com.dormevex.johngbalite.R;

/**
 * ゲームパッドデバイスをアプリとして使用するか選択するActivity
 */
public class GamePadDeviceActivity extends Activity
	implements AdapterView.OnItemClickListener
{
	//リクエストコード
	private static final int REQ_CODE_EDIT = 1;	//編集コード

	/**
	 * Created in initControls; every later method that reads the adapter, the list or the text
	 * view relies on that having run first.
	 */
	private ArrayAdapter<GamePadDevice> mAdapter = null;
	private ListView mListView = null;
	private TextView mTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		setContentView(R.layout.gamepad_device);
		// initControls must run before updateDeviceList, which dereferences mAdapter and
		// mListView.
		initControls();
		updateDeviceList();
	}
	
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	@Override
	protected void onPause() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
	}

	@Inject( insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND )
	@Override
	protected void onResume() {
		super.onResume();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResume(this);
		InjectionUtils.END_INJECTION();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	@Override
	protected void onDestroy() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityDestroy(this);
		InjectionUtils.END_INJECTION();
		super.onDestroy();
	}

	@Inject( insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND )
	@Override
	protected void onStart() {
		super.onStart();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStart(this);
		InjectionUtils.END_INJECTION();
	}

	@Inject( insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND )
	@Override
	protected void onStop() {
		super.onStop();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStop(this);
		InjectionUtils.END_INJECTION();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	@Override
	public void onBackPressed() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityBackPressed(this);
		InjectionUtils.END_INJECTION();
		super.onBackPressed();
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	@Override
	public void sendBroadcast( Intent intent ) {
		InjectionUtils.START_INJECTION();
		if ( "com.fgl.INVOKE".equals( intent.getAction() ) )
		{
			Enhance.emulateBroadcastReceive( this, intent );
		}
		else
		{
			InjectionUtils.END_INJECTION();
			super.sendBroadcast( intent );
		}
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	@Override
	public void startActivity( Intent intent ) {
		InjectionUtils.START_INJECTION();
		// When Enhance handles the intent, the method returns before the platform start.
		if ( Enhance.interceptIntent( this, intent ) )
		{
			return;
		}
		InjectionUtils.END_INJECTION();
		super.startActivity( intent );
	}

	/**
	 * コントロールを初期化する。
	 */
	private void initControls() {
		mTextView = (TextView) findViewById(R.id.textView_gamepad_device_nothing);
		mListView = (ListView) findViewById(R.id.listView_gamepad_device);

		mAdapter = new ArrayAdapter<GamePadDevice>(
							this,
							android.R.layout.simple_list_item_multiple_choice);
		mListView.setOnItemClickListener(this);
		// With the activity registered, a long press calls onCreateContextMenu below, and the
		// chosen item arrives in onContextItemSelected with the row position in its
		// AdapterContextMenuInfo.
		mListView.setOnCreateContextMenuListener(this);
		// Multiple-choice mode keeps an independent checked state per row, which onItemClick reads
		// back.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setItemsCanFocus(false);	//行内のビューにフォーカスを渡さない
		mListView.setAdapter(mAdapter);

		//インフォメーションボタン
		Button button = (Button) findViewById(R.id.buttonAdd);
		button.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editDevice(null);
			}
		});
		// The add button is hidden only on Honeycomb or later when a touchscreen exists; in that
		// case adding is reached through the options menu item.
		boolean hideButton = EmuEnvironment.isHoneycombOrLater();

		//タッチスクリーンが存在しない場合は常に表示する
		if (!EmuEnvironment.isExistTouchScreen(this))
			hideButton = false;
		if (hideButton) {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * ビューの状態を更新する。
	 */
	private void updateControls() {
		// With no devices the explanatory text replaces the list, and vice versa.
		if (0 == mAdapter.getCount()) {
			mTextView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mTextView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * デバイスのリストを更新する。
	 */
	private void updateDeviceList() {
		//アイテム注入
		mAdapter.clear();
		// A null result from the loader leaves the adapter empty.
		GamePadDevice[] devices = GamePadDevice.loadPreferences(this);
		if (null != devices) {
			for (int i = 0; i < devices.length; ++i) {
				mAdapter.add(devices[i]);
			}
		}
		//表示名でソートする
		mAdapter.sort(new Comparator<GamePadDevice>() {
			@Override
			public int compare(GamePadDevice lhs, GamePadDevice rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		//アイテムの変化を通知
		mAdapter.notifyDataSetChanged();

		// Check states are set by row position, so they must be applied after the sort has fixed
		// the order.
		updateDeviceChecked();	//デバイスごとのチェック状態を更新する。
		updateControls();		//ビュー状態更新
	}

	/**
	 * デバイスのチェック状態を更新する。
	 */
	private void updateDeviceChecked() {
		for (int i = 0; i < mAdapter.getCount(); ++i) {
			GamePadDevice device = mAdapter.getItem(i);
			// The list's check state is overwritten from each device's stored enable flag.
			mListView.setItemChecked(i, device.getEnable());
		}
	}

	/**
	 * アイテムがクリックされた。
	 * <param name="parent">クリックされたAdapterView</param>
	 * <param name="view">選択されたView</param>
	 * <param name="position">行No(0～)</param>
	 * <param name="id">未使用</param>
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		ListView listView = (ListView) parent;
		GamePadDevice device = mAdapter.getItem(position);
		// By the time this listener runs, the list has already toggled the row, so isItemChecked
		// gives the new state, which is saved at once.
		device.setEnable(listView.isItemChecked(position));
		device.savePreferences(this);
	}

	/**メニュービューにアイテムを追加する。*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gamepad_device, menu);
		return true;
	}

	//メニューがクリックされた。
	//<param name="item">クリックされたアイテム</param>
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Unhandled ids return false so the platform can process them.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_gamepad_device_add:
			editDevice(null);
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	//コンテキストメニューが作成される。
	//<param name="menu">メニュー</param>
	//<param name="v">表示するView</param>
	//<param name="menuInfo">メニュー情報</param>
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.gamepad_device_ctx, menu);
	}

	/**
	 * コンテキストメニューがクリックされた。
	 * <param name="item">クリックされたメニューアイテム</param>
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		// Context menus here come only from the list, so the info carries the tapped row's adapter
		// position.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.menu_gamepad_device_edit:
			{
				GamePadDevice device = mAdapter.getItem(menuInfo.position);
				editDevice(device);
			}
			break;
		case R.id.menu_gamepad_device_delete:
			deleteDevice(menuInfo.position);
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
	/**
	 * デバイス削除
	 */
	private void deleteDevice(int position) {
		// The device is captured as final so the confirm button's listener can use it after this
		// method returns.
		final GamePadDevice device = mAdapter.getItem(position);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_delete);
		builder.setMessage(getString(R.string.msg_gamepad_device_delete) + device.getName());
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On OK, the stored preferences are cleared before the adapter entry is removed.
				// Rows below shift up by one (deleting row 1 of 3 moves row 2 to 1), so check
				// states are reapplied.
				device.clearPreferences(GamePadDeviceActivity.this);
				mAdapter.remove(device);
				updateDeviceChecked();
				updateControls();
			}
		});
		builder.show();
	}
	/**
	 * デバイスを編集する。
	 */
	private void editDevice( GamePadDevice device ) {
		Intent intent = new Intent(this, GamePadKeyMapActivity.class);
		// -1 as save id marks a new device to be created rather than an existing one to be edited.
		intent.putExtra(GamePadKeyMapActivity.INTENT_SAVEID, device == null ? -1 : device.getSaveId());
		startActivityForResult(intent, REQ_CODE_EDIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQ_CODE_EDIT:
			// The list reloads for any result code, so both saved edits and cancels refresh from
			// stored preferences.
			updateDeviceList();
			break;
		}
	}

}
