/*
 * Shows a two-row save-data menu: one row chooses where saves are stored, the other copies save
 * data through DataImporter. Row titles come from LIST_ITEMS in order, and onItemClick depends on
 * that order. Changing the storage choice updates SaveFileName and starts a copy when the redirect
 * directory is switched on from off. On KitKat or later it shows a notice when the redirect is
 * off. Copy failures reach the UI as message 1 on mHandler, which DataImporter receives when it is
 * created, and lifecycle calls are also forwarded to Enhance.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * <p>
 * セーブデータを管理するActivity
 */
public class SaveDataManageActivity extends Activity implements
        AdapterView.OnItemClickListener {
    /** Titleのキー */
    private static final String MAP_ELEM_TITLE = "Title";
    /** リストのアイテムID */
    private static final int[] LIST_ITEMS = { R.string.title_save_data_dir, R.string.title_save_data_copy_to_john_dir, };
    /** アダプタ */
    private SimpleAdapter mAdapter = null;
    /** リスト情報 */
    private List<Map<String, String>> mListInfo = null;
    /** データコピー管理 */
    private DataImporter mDataImporter = null;

    /**
     * Enhance is notified after the framework's onStart, per the AFTER_SUPER insertion.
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
     * This Handler is built while the activity is constructed, so it posts to that thread's
     * looper. A message with what equal to 1 shows a short copy-failure toast, and all other codes
     * are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: /* コピー失敗 */
                Toast.makeText(
                        SaveDataManageActivity.this,
                        SaveDataManageActivity.this.getString(R.string.msg_error_copyfile),
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Enhance sees the pause before super.onPause runs.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Enhance.onActivityCreate(this, savedInstanceState);
        setContentView(R.layout.save_data_manage);

        // mHandler is already set here because field initializers run before onCreate.
        mDataImporter = new DataImporter(this, mHandler);

        mListInfo = new ArrayList<Map<String, String>>();

        // Builds one map per resource id, each holding only the title key that SimpleAdapter binds
        // to text1.
        for (int i = 0; i < LIST_ITEMS.length; i++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(MAP_ELEM_TITLE, getString(LIST_ITEMS[i]));
            mListInfo.add(map);
        }

        mAdapter = new SimpleAdapter(this, mListInfo,
                android.R.layout.simple_list_item_1,
                new String[] { MAP_ELEM_TITLE },
                new int[] { android.R.id.text1 });
        final ListView listView = (ListView) findViewById(R.id.listView_save_data);
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onResume() {
        super.onResume();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityResume(this);
        InjectionUtils.END_INJECTION();
    }

    /**
     * Enhance is notified before the framework tears the activity down.
     */
    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onDestroy() {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityDestroy(this);
        InjectionUtils.END_INJECTION();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions match the order of LIST_ITEMS. Reordering that array without changing these
        // cases would send taps to the wrong action.
        switch (position) {
        case 0: /* セーブデータディレクトリ */
            onShowSaveDirDlg();
            break;
        case 1: /* Johnディレクトリへコピー */
            // Passes true as sameDirFirst, the same value onSaveDirChanged passes when the
            // redirect is switched on.
            onStartCopySaveData(true);
            break;
        default:
            break;
        }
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
     * セーブディレクトリ変更通知
     * 
     * @param redirectDir
     *            Johnディレクトリに設定したらtrue
     */
    private void onSaveDirChanged(boolean redirectDir) {
        // The old value is read before setRedirectDir, so a copy starts only on a change from off
        // to on. Re-selecting the current choice or switching off never copies.
        final boolean oldValue = SaveFileName.isRecirectDir();
        SaveFileName.setRedirectDir(this, redirectDir);
        if (redirectDir && !oldValue) { /* Johnディレクトリに設定してデータコピー */
            onStartCopySaveData(redirectDir);
        }
        // The notice appears whenever the redirect is off on KitKat or later, even if it was
        // already off before.
        if (!redirectDir && EmuEnvironment.isKitkatOrLater()) {
            /* Android 4.4以降は注意を表示する */
            showCommonDlg(this, getString(R.string.title_notice),
                    getString(R.string.msg_kitkat_notice));
        }
    }

    /**
     * セーブデータ保存先を選択する
     */
    private void onShowSaveDirDlg() {
        // Index 0 is the redirect directory and index 1 the ROM directory, and the click handler
        // treats which == 0 as switching the redirect on.
        final String[] dirStr = { getString(R.string.title_save_data_john_dir),
                getString(R.string.title_save_data_rom_dir) };

        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.title_save_data_dir);
        // The checked item mirrors the current setting: 0 when the redirect is on, 1 when it is
        // off.
        dlg.setSingleChoiceItems(dirStr, !SaveFileName.isRecirectDir() ? 1 : 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking an item closes the dialog at once, with no confirm step. Cancel
                        // leaves the setting unchanged.
                        dialog.dismiss();
                        onSaveDirChanged(which == 0);
                    }
                });
        dlg.setNegativeButton(R.string.button_cancel, null);
        dlg.show();
    }

    @Override
    @Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityResult(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * セーブデータのコピーダイアログを表示する
     */
    private void onStartCopySaveData(boolean sameDirFirst) {
        // The copy dialog and the copy itself are handled by DataImporter, and failures come back
        // through mHandler.
        mDataImporter.showImportDlg(sameDirFirst);
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void sendBroadcast(Intent intent) {
        InjectionUtils.START_INJECTION();
        String action = intent.getAction();
        // Intents with the action "com.fgl.INVOKE" go to Enhance.emulateBroadcastReceive; all
        // others are broadcast by the system.
        if (action.equals("com.fgl.INVOKE")) {
            Enhance.emulateBroadcastReceive(this, intent);
        } else {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast(intent);
        }
    }

    /**
     * 共通ダイアログ表示
     * 
     * @param context
     *            コンテキスト
     * @param title
     *            タイトル
     * @param text
     *            テキスト
     */
    private static void showCommonDlg(Context context, String title,
            String text) {
        // The OK button has no listener, so it only closes the dialog.
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(title);
        dlg.setMessage(text);
        dlg.setPositiveButton(R.string.button_ok, null);
        dlg.show();
    }

    /**
     * Kitkatからセーブデータディレクトリの仕様を変更したことを通知する
     * 
     * @param context
     *            コンテキスト
     */
    public static void showKitkatUpdateNoticeDlg(Context context) {
        // Because it is static and builds the dialog from the given context, other screens can
        // call it. It shows only when both conditions hold: KitKat or later, and the redirect off.
        if (EmuEnvironment.isKitkatOrLater() && !SaveFileName.isRecirectDir()) {
            showCommonDlg(context, context.getString(R.string.title_notice),
                    context.getString(R.string.msg_kitkat_update_notice));
        }
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void startActivity(Intent intent) {
        InjectionUtils.START_INJECTION();
        // When Enhance.interceptIntent returns true, the framework launch is skipped.
        if (!Enhance.interceptIntent(this, intent)) {
            InjectionUtils.END_INJECTION();
            super.startActivity(intent);
        }
    }
}
