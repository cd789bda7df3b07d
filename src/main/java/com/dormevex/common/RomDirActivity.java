/*
 * Lets the user browse directories and returns the chosen path to the caller. It starts from a
 * path passed in the launching intent, or from the external storage root if none is given.
 * searchDir fills mFileArray with the subdirectory names of mCurrentPath, sorted
 * case-insensitively. It then updates the path label and the back button and tells RomDirAdapter,
 * which reads mFileArray directly, to redraw. Tapping a row goes down into that subdirectory and
 * the back button goes up to the parent. Either selection button finishes with RESULT_OK and a
 * path under INTENT_RESULT_PATH, while lifecycle, back, activity-start and broadcast calls are
 * also forwarded to Enhance.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.dormevex.johngbalite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * <p>
 * ROMファイルのディレクトリを選択するためのアクティビティ
 */
public class RomDirActivity extends Activity implements
        AdapterView.OnItemClickListener, android.view.View.OnClickListener {
    /** フォルダ一覧データ */
    ArrayList<String> mFileArray = null;
    /** ファイル名比較のためのComparator */
    private FileNameComparator mComparator;
    /** フォルダ選択一覧リスト用アダプタクラス */
    private RomDirAdapter mAdapter;
    /** インテントパスキー */
    public static final String INTENT_START_PATH = "StartPath";
    /** 結果返却用インテントキー */
    public static final String INTENT_RESULT_PATH = "ResultPath";
    /** フォルダ選択リスト */
    private ListView mListView;
    /** 一つ上のフォルダへ */
    private ImageButton mButtonBack;
    /** 選択 */
    private Button mButtonSelectHere;
    /** デフォルトディレクトリに設定 */
    private Button mButtonDefault;
    /** 表示 */
    private TextView mTextPath;
    /** 現在のファイルパス */
    private File mCurrentPath;

    /**
     * Enhance is told of the start only after the framework's own onStart has run, as the
     * AFTER_SUPER insertion in the annotation declares.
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
     * Same pattern as onStart: super first, then Enhance between the injection marker calls.
     */
    @Override
    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStop() {
        super.onStop();
        InjectionUtils.START_INJECTION();
        Enhance.onActivityStop(this);
        InjectionUtils.END_INJECTION();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Enhance.onActivityCreate(this, savedInstanceState);
        setContentView(R.layout.romdir);

        // The list, adapter and comparator are created before anything else because searchDir,
        // called last, fills mFileArray, sorts with mComparator and notifies mAdapter.
        mFileArray = new ArrayList<String>();
        mAdapter = new RomDirAdapter(this);
        mComparator = new FileNameComparator();
        final Intent startIntent = getIntent();
        final String startPath = startIntent.getStringExtra(INTENT_START_PATH);
        // A missing or empty extra falls back to the external storage root. The given path is not
        // checked, so a missing directory just yields an empty list through searchDir's catch.
        if (startPath != null && startPath.length() != 0) {
            mCurrentPath = new File(startPath);
        } else {
            mCurrentPath = Environment.getExternalStorageDirectory();
        }

        mButtonBack = (ImageButton) findViewById(R.id.buttonBack);
        mButtonSelectHere = (Button) findViewById(R.id.buttonSelectHere);
        mButtonDefault = (Button) findViewById(R.id.buttonDefault);
        mTextPath = (TextView) findViewById(R.id.textView_path);
        mListView = (ListView) findViewById(R.id.listView_dir);

        mButtonBack.setOnClickListener(this);
        mButtonSelectHere.setOnClickListener(this);
        mButtonDefault.setOnClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Runs only after every view field is assigned, since searchDir writes the path label and
        // the back button state.
        searchDir();
    }
    
    /**
     * Enhance is notified before super.onDestroy, matching the START_OF_METHOD insertion.
     */
    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onDestroy() {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityDestroy(this);
        InjectionUtils.END_INJECTION();
        super.onDestroy();
    }
    
    /**
     * Enhance sees the pause before the framework's own onPause runs.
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

    /**
     * Enhance receives the result before the framework's default handling.
     */
    @Override
    @Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityResult(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The default button returns EmuEnvironment.getDefaultRomDir() without navigating there.
        // The select button returns the label text, which searchDir always sets to
        // mCurrentPath.getPath().
        switch (v.getId()) {
        case R.id.buttonBack: /* 1つ上フォルダ */
            selectParentDir();
            break;
        case R.id.buttonDefault: /* デフォルトディレクトリ */
            selectFinish(EmuEnvironment.getDefaultRomDir());
            break;
        case R.id.buttonSelectHere: /* ここにする */
            selectFinish(mTextPath.getText().toString());
            break;
        default:
            break;
        }
    }

    /**
     * Enhance is notified first, then the default back behaviour finishes the activity without
     * setting a result.
     */
    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void onBackPressed() {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityBackPressed(this);
        InjectionUtils.END_INJECTION();
        super.onBackPressed();
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void startActivity(Intent intent) {
        InjectionUtils.START_INJECTION();
        // When Enhance.interceptIntent returns true, the framework launch is skipped entirely.
        if (!Enhance.interceptIntent(this, intent)) {
            InjectionUtils.END_INJECTION();
            super.startActivity(intent);
        }
    }

    @Override
    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void sendBroadcast(Intent intent) {
        InjectionUtils.START_INJECTION();
        String action = intent.getAction();
        // Intents with the action "com.fgl.INVOKE" go to Enhance.emulateBroadcastReceive instead
        // of the system. Every other action is broadcast normally.
        if (action.equals("com.fgl.INVOKE")) {
            Enhance.emulateBroadcastReceive(this, intent);
        } else {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The row value is a bare directory name from mFileArray, so the new path is the current
        // path plus a separator plus that name. For example, /sdcard and "roms" give /sdcard/roms.
        ListView listView = (ListView) parent;
        String val = (String) listView.getItemAtPosition(position);
        mCurrentPath = new File(mCurrentPath.getPath() + File.separator + val);
        searchDir();
    }

    /**
     * ディレクトリ検索
     */
    private void searchDir() {
        // Clearing first means a failed listing leaves an empty list rather than the previous
        // directory's entries.
        mFileArray.clear();

        try { // 作成したListにフォルダ名を追加します
            // A null listing is turned into an exception so the catch skips the loop and the sort.
            // Any other exception raised while listing is absorbed the same way.
            final File[] files = EmuEnvironment.listFiles(mCurrentPath, null);
            if (files == null) {
                throw new Exception();
            }
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                // Plain files are dropped, so only subdirectories can be navigated into or
                // selected.
                if (files[i].isDirectory()) {
                    mFileArray.add(name);
                }
            }
            // Case is ignored, so "Games" sorts between "apps" and "roms".
            Collections.sort(mFileArray, mComparator);
        } catch (Exception e) {
            /* 取得失敗 */
        }

        // Runs even after a failed listing, so the label and back button always reflect
        // mCurrentPath.
        mTextPath.setText(mCurrentPath.getPath());
        // 親フォルダ無しの場合戻るボタン無効
        mButtonBack.setEnabled(mCurrentPath.getParent() != null);

        // Returns the list to the top so a newly opened directory does not keep the old scroll
        // position.
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
    }

    /**
     * １つ上のフォルダに
     */
    private void selectParentDir() {
        // getParentFile returns null at the filesystem root, where nothing changes. searchDir has
        // already disabled the back button in that case.
        File parent = mCurrentPath.getParentFile();
        if (parent != null) {
            mCurrentPath = parent;
            searchDir();
        }
    }

    /**
     * 選択完了
     * 
     * @param finish
     *            選択したフォルダ
     */
    private void selectFinish(String finish) {
        // The caller reads the chosen path from INTENT_RESULT_PATH, and RESULT_OK is set for both
        // the default and the current directory.
        final Intent resultIntent = new Intent();
        resultIntent.putExtra(INTENT_RESULT_PATH, finish);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * <p>
     * 名前比較
     */
    private class FileNameComparator implements Comparator<String> {

        @Override
        public int compare(String e1, String e2) {
            return e1.compareToIgnoreCase(e2);
        }

    }

    /**
     * <p>
     * フォルダ選択一覧リスト用アダプタクラス
     */
    private class RomDirAdapter extends BaseAdapter {
        /** レイアウト生成 */
        private LayoutInflater mInflater;

        /**
         * RomDirAdapterのコンストラクタ
         * 
         * @param context
         *            コンテキスト
         */
        private RomDirAdapter(Context context) {
            // The adapter keeps no copy of the data. It reads the outer mFileArray on every call,
            // so changes show only after notifyDataSetChanged.
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mFileArray.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across directory changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates romdir_item otherwise. The name
            // is always rebound because a recycled row still shows another entry's text.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.romdir_item, null);
            }
            final TextView txt = (TextView) view
                    .findViewById(R.id.textView_dir_name);
            txt.setText(mFileArray.get(position));
            return view;
        }

    }
}
