/*
 * Builds the emulator's settings screen from an XML preference resource, then wires up individual
 * entries. Some entries open an activity through an intent attached to them, while click listeners
 * open the layout editor with an orientation code or show a quick-setup dialog. The fullscreen
 * checkbox governs two dependent checkboxes: turning it on enables them, and turning it off clears
 * and disables them. The same rule is applied once at creation to the stored value, because the
 * change listener only fires on later changes. The quick-setup dialog writes one preset's values
 * straight into three other preferences. Lifecycle, broadcast and startActivity overrides forward
 * each event to Enhance around the platform call.
 */
package com.dormevex.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.dormevex.johngbalite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * エミュレータ本体の設定Activity
 */
public class EmuPrefActivity extends PreferenceActivity {

	private static final String MARKET_URI = "https://www.google.com/";

	/**
	 * onCreate相当処理
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enhance is told about creation after super.onCreate and before any preference is
		// inflated or looked up.
		Enhance.onActivityCreate(this, savedInstanceState);

		// prefファイルのリソース指定
		addPreferencesFromResource(R.xml.pref);

		//■入力
		{
			// ゲームパッド→インテントを直接起動
			Preference pref = (Preference) findPreference(getString(R.string.pref_key_input_gamepad_settings));
			// An intent attached to a preference is launched when the entry is tapped, so no click
			// listener is needed; findPreference returns null for an unknown key, which would fail
			// here.
			pref.setIntent(new Intent(this, GamePadDeviceActivity.class));
		}

		//■その他
		{
			// About→インテントを直接起動
			Preference pref =
				(Preference) findPreference(getString(R.string.pref_key_about));
			pref.setIntent(new Intent(this, AboutActivity.class));
		}

		// ●簡単設定→EasySetupDialogを表示する
		{
			Preference pref =
				findPreference(getString(R.string.pref_key_easy_settings));
			// Returning true from the listener marks the click as consumed.
			pref.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						showEasySetupDialog();
						return true;
					}
				});
		}

		// ▲▼ビューのレイアウト編集
		{
			// 縦画面
			Preference.OnPreferenceClickListener listener =
				new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// 1 is the portrait code, as documented on showEditLayoutActivity; both
						// portrait entries share this one listener.
						showEditLayoutActivity(1);
						return true;
					}
				};
			findPreference(getString(R.string.pref_key_input_edit_layout_portrait))
				.setOnPreferenceClickListener(listener);
			findPreference(getString(R.string.pref_key_input_edit_layout_portrait2))
			.setOnPreferenceClickListener(listener);

			listener =
				new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						// 0 is the landscape code; this second listener is shared by both
						// landscape entries.
						showEditLayoutActivity(0);
						return true;
					}
				};
			// 横画面
			findPreference(getString(R.string.pref_key_input_edit_layout_landscape))
				.setOnPreferenceClickListener(listener);
			findPreference(getString(R.string.pref_key_input_edit_layout_landscape2))
				.setOnPreferenceClickListener(listener);
		}

		// ▼▼他アプリ
		{
			// →インテントを直接起動
			Preference pref =
				(Preference) findPreference(getString(R.string.pref_key_other_apps));
			// ACTION_VIEW with a URI lets the system choose an app able to display it.
			pref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URI)));
		}

		//▼▼フルスクリーン
		final CheckBoxPreference hideNavBarPref =
			(CheckBoxPreference) findPreference(getString(R.string.pref_key_other_hide_navbar));
		// Both dependent checkboxes are final locals so the anonymous fullscreen listener below
		// can capture them.
		final CheckBoxPreference ClockBatteryPref =
			(CheckBoxPreference) findPreference(getString(R.string.pref_key_other_clock_battery));
		
		Preference pref =
			findPreference(getString(R.string.pref_key_other_fullscreen));
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			//フルスクリーンの状態が変化した
			//<param name="preference">変化したPreference</param>
			//<param name="newValue">新しい値</param>
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// For a CheckBoxPreference the new value is a Boolean, so toString gives "true" or
				// "false", and valueOf maps it back.
				boolean isEnable = Boolean.valueOf(newValue.toString());
				if (isEnable)
				{
					//フルスクリーンが有効にされたとき，
					//HideNavBarCheckbox，ClockBatteryCheckboxは有効
					hideNavBarPref.setEnabled(true);
					ClockBatteryPref.setEnabled(true);
				}
				else
				{
					//フルスクリーンが無効にされたとき，
					//HideNavBarCheckbox，ClockBatteryCheckboxは無効，
					//かつチェックを外す
					hideNavBarPref.setEnabled(false);
					hideNavBarPref.setChecked(false);
					ClockBatteryPref.setEnabled(false);
					ClockBatteryPref.setChecked(false);
				}
				
				// This runs after either branch, so before KitKat the nav-bar box ends unchecked
				// and disabled even when fullscreen is switched on, while the clock/battery box
				// follows fullscreen alone.
				if (!EmuEnvironment.isKitkatOrLater())
				{
					//KITKAT以前では常に無効
					hideNavBarPref.setChecked(false);
					hideNavBarPref.setEnabled(false);
				}
				// Returning true accepts the change so the new checkbox value is stored; false
				// would reject it.
				return true;
			}
		});
		
		//フルスクリーンのチェック状態によって動作を変更する
		CheckBoxPreference fullscreenCheckbox =
			(CheckBoxPreference) pref;
		// Only the off state needs work here, since the dependent boxes keep their stored state
		// when fullscreen is on; this repeats the listener's else branch because the listener does
		// not run on load.
		if(fullscreenCheckbox.isChecked()) {
			//フルスクリーンが有効なときは何もしない
		} else {
			//フルスクリーンが無効のとき，
			//HideNavBarCheckbox，ClockBatteryCheckboxは無効，
			//かつチェックを外す
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
			ClockBatteryPref.setChecked(false);
			ClockBatteryPref.setEnabled(false);
		}
		
		// The same pre-KitKat rule as in the listener, applied to the initial state.
		if (!EmuEnvironment.isKitkatOrLater())
		{
			//KITKAT以前では常に無効
			hideNavBarPref.setChecked(false);
			hideNavBarPref.setEnabled(false);
		}
	}

	/**
	 * Enhance is notified before super.onPause; the START/END marker calls bracket the forwarded
	 * code.
	 */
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

	@Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResult(this, requestCode, resultCode, data);
		InjectionUtils.END_INJECTION();
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	@Override
	public void sendBroadcast( Intent intent ) {
		InjectionUtils.START_INJECTION();
		// Broadcasts with the action com.fgl.INVOKE are handed to Enhance to emulate delivery and
		// are not sent through the system; all other broadcasts go out normally.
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

	/**
	 * 画面のレイアウト変更Activityを表示する。
	 * 
	 * @param orientation
	 *            画面向き（1:縦画面、0:横画面）
	 */
	private void showEditLayoutActivity(int orientation) {
		// EditLayoutActivity reads the orientation code under the INTENT_ORIENTATION key.
		Intent intent = new Intent(this, EditLayoutActivity.class);
		intent.putExtra(EditLayoutActivity.INTENT_ORIENTATION, orientation);
		// This call goes through the overridden startActivity below, so Enhance can consume the
		// intent first.
		startActivity(intent);
	}

	/**
	 * 簡単設定画面を表示する。
	 */
	private void showEasySetupDialog() {
		final ListView listView = new ListView(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setView(listView);	//ビュー
		builder.setTitle(R.string.title_easy_settings);	//タイトル
		//閉じるボタン
		builder.setNegativeButton(
			R.string.button_cancel, null);

		// show() returns the dialog, which is kept in dlg so the item click handler can dismiss
		// it; the list is filled after the dialog is already visible.
		final AlertDialog dlg = builder.show();

		//リストビュー
		final List<Map<String, String>> listInfo =
			new ArrayList<Map<String,String>>();
		//リソースID：プリセット名
		final int[] itemName =
		{
			R.string.easy_settings_mode_name_high_quality,
			R.string.easy_settings_mode_name_powersave,
			R.string.easy_settings_mode_name_extreme_powersave,
		};
		//リソースID：プリセット概要
		final int[] itemSammary =
		{
			R.string.easy_settings_mode_sammary_high_quality,
			R.string.easy_settings_mode_sammary_powersave,
			R.string.easy_settings_mode_sammary_extreme_powersave,
		};
		//フレームスキップ数
		final int[] itemFrameSkip =
		{
			-1,
			-2,
			-2,
		};
		//フレームアニメーションの有無（trueは表示する）
		final boolean[] itemFrameAnimation =
		{
			true,
			true,
			false,
		};
		//振動長さ
		final int[] itemVibrateLength =
		{
			2,
			0,
			0,
		};

		// The five arrays are parallel and indexed by list row, so they must keep the same length
		// as itemName. For example, row 2 sets frame skip to "-2", turns animation off and sets
		// vibrate length to "0".
		for (int i = 0; i < itemName.length; i++)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", getString(itemName[i]));
			map.put("sammary", getString(itemSammary[i]));
			listInfo.add(map);
		}
		// simple_list_item_2 shows two text lines: the "name" value goes to text1 and the
		// "sammary" value to text2.
		SimpleAdapter adapter = new SimpleAdapter( this,
												   listInfo,
												   android.R.layout.simple_list_item_2,
												   new String[] {"name", "sammary"},
												   new int[] {android.R.id.text1, android.R.id.text2});
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick( AdapterView<?> parent,
										 View view,
										 int position,
										 long id )
				{
					//フレームスキップ数を設定する
					ListPreference prefFrameSkip =
						(ListPreference) findPreference(
							getString(R.string.pref_key_graphics_frame_skip));
					// ListPreference holds its value as a string, so "" + -1 yields "-1"; setValue
					// also persists it.
					prefFrameSkip.setValue("" + itemFrameSkip[position]);
					//フレームアニメーションの有効化
					CheckBoxPreference prefAnimation =
						(CheckBoxPreference) findPreference(
							getString(R.string.pref_key_input_vpad_animation));
					prefAnimation.setChecked(itemFrameAnimation[position]);
                    //振動長さを設定する 
					ListPreference prefVibrateLength =
						(ListPreference) findPreference(
							getString(R.string.pref_key_input_vpad_vibrate_length));
					prefVibrateLength.setValue("" + itemVibrateLength[position]);
					//トースト表示
					String msg = String.format(
						EmuPrefActivity.this.getString(R.string.msg_easy_settings_changed),
						EmuPrefActivity.this.getString(itemName[position]));
					// The message format string receives the chosen preset's name as its single
					// argument.
					Toast.makeText(EmuPrefActivity.this, msg, Toast.LENGTH_SHORT).show();
					//ダイアログを閉じる
					dlg.dismiss();
				}
			});
	}

	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	@Override
	public void startActivity( Intent intent ) {
		InjectionUtils.START_INJECTION();
		// A true result from interceptIntent means Enhance consumed the intent, so the platform
		// start is skipped.
		if ( !Enhance.interceptIntent( this, intent ) )
		{
			InjectionUtils.END_INJECTION();
			super.startActivity( intent );
		}
	}

}
