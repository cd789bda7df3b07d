/*
 * Startup activity that shows a tap image from the assets, asks for storage write permission and,
 * once a tap is allowed, opens the game activity. Every lifecycle, result, broadcast and
 * startActivity override hands the call to Enhance between InjectionUtils markers. startGame
 * either extracts the obb through FileUtils using the password from native code, or starts the
 * class named by native classGame with the found file path. When extraction finishes,
 * onExtractFinished opens the game activity directly. The shared mProgressDialog must exist,
 * through init, before any extraction shows it.
 */
package com.GalleNor.BallUltimatess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.GalleNor.BallUltimatess.utils.FileUtils;
import com.GalleNor.BallUltimatess.utils.PermissionUtils;
import com.GalleNor.BallUltimatess.utils.SmartUtils;
import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.dormevex.common.game;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity implements PermissionUtils.PermissionCallback,
        FileUtils.ExtractFileCallback {

    /**
     * Load the native library.
     */
    static {
        // The static block runs when the class is loaded, before classGame and getPassword can be
        // called; if the library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("proengine");
    }

    /**
     * The ImageView.
     */
    private ImageView mImageView;

    /**
     * The ProgressDialog.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The OnClickListener.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is attached only in onCreate when permission is already held, or in
            // onPermissionAccepted, so taps before permission is granted do nothing.
            MainActivity.this.iniciaEmulador();
        }
    };

	/*
	 * ACTIVITY LIFECYCLE METHODS
	 */

    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStart() {
        super.onStart();

        // For start, resume and stop, Enhance is told after super, while pause, destroy and back
        // press tell it before super.
        InjectionUtils.START_INJECTION();
        Enhance.onActivityStart(this);
        InjectionUtils.END_INJECTION();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Enhance.onActivityCreate(this, savedInstanceState);

        mImageView = new ImageView(this);

        try {
            // If the asset cannot be opened, the IOException is caught and the view is still shown
            // with no image.
            InputStream inputStream = getAssets().open("tap.jpg");
            mImageView.setImageDrawable(Drawable.createFromStream(inputStream, null));
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setContentView(mImageView);

        // Creates the progress dialog that FileUtils.extract later shows and dismisses, and
        // initializes the ad SDK with this activity.
        init();

        // Before Android M, checkStoragePermission returns true, so the listener is attached at
        // once and no request is made.
        if (PermissionUtils.checkStoragePermission(this)) {
            mImageView.setOnClickListener(mOnClickListener);
        } else {
            // The answer arrives in onRequestPermissionsResult, which attaches the listener if the
            // permission is granted.
            PermissionUtils.requestPermissionStorage(this);
        }
    }

    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onStop() {
        super.onStop();

        InjectionUtils.START_INJECTION();
        Enhance.onActivityStop(this);
        InjectionUtils.END_INJECTION();
    }

    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onPause() {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityPause(this);
        InjectionUtils.END_INJECTION();

        super.onPause();
    }

	/*
	 * APP LOGIC
	 */

    private void init() {

        // Horizontal style shows a percentage bar, and setCancelable(false) keeps the user from
        // dismissing it while the zip is being extracted.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgress(0);
        mProgressDialog.setCancelable(false);

        SmartUtils.initAds(this);
    }

    @Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onResume() {
        super.onResume();

        InjectionUtils.START_INJECTION();
        Enhance.onActivityResume(this);
        InjectionUtils.END_INJECTION();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PermissionUtils reacts only to its own request code and calls onPermissionAccepted or
        // onPermissionDenied on this activity.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Start the game.
     */
    private void startGame() {

        // An ad is shown only on a coin flip and only if the SmartUtils timer allows it.
        SmartUtils.showAdsBoolean(this);

        String fileGame = FileUtils.getFileGame(this);
        // Null means files/data holds no name ending in bin, gba or zip; extraction then runs
        // asynchronously and ends in onExtractFinished, not back here.
        if (fileGame == null) {
            FileUtils.extract(this, mProgressDialog, getPassword(), this);
        } else {
            try {
                // The class name comes from native code; if it cannot be found or started, the
                // exception is printed and this activity stays open.
                final Class<?> aClass = Class.forName(classGame());
                final Intent intent = new Intent(this, aClass);
                intent.putExtra("Path", fileGame);
                intent.putExtra("AutoLoad", true);
                startActivity(intent);
                // Finishing removes this launcher, so Back from the game does not return to it.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    protected void onDestroy() {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityDestroy(this);
        InjectionUtils.END_INJECTION();

        super.onDestroy();
    }

    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void onBackPressed() {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityBackPressed(this);
        InjectionUtils.END_INJECTION();

        super.onBackPressed();
    }

    @Inject(insertion = InsertionLocation.BEFORE_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InjectionUtils.START_INJECTION();
        Enhance.onActivityResult(this, requestCode, resultCode, data);
        InjectionUtils.END_INJECTION();

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPermissionAccepted() {
        mImageView.setOnClickListener(mOnClickListener);
    }

    @Override
    public void onPermissionDenied() {
        // Nothing to do.
    }

    // Callback extract file
    @Override
    public void onExtractFinished(boolean success) {
        // Runs for both success and failure, because the result flag is not checked before opening
        // the game.
        iniciaEmulador();
    }

    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void sendBroadcast(Intent intent) {
        InjectionUtils.START_INJECTION();
        // Broadcasts with the "com.fgl.INVOKE" action go to Enhance and are not sent through the
        // system.
        if ("com.fgl.INVOKE".equals(intent.getAction())) {
            Enhance.emulateBroadcastReceive(this, intent);
        } else {
            InjectionUtils.END_INJECTION();
            super.sendBroadcast(intent);
        }
    }

    @Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
    public void startActivity(Intent intent) {
        InjectionUtils.START_INJECTION();
        // Every startActivity call here, including the ones in startGame and iniciaEmulador, goes
        // through Enhance first; if Enhance takes the intent, it is not started.
        if (!Enhance.interceptIntent(this, intent)) {
            InjectionUtils.END_INJECTION();
            super.startActivity(intent);
        }
    }

    private void iniciaEmulador() {
        // Starts the game class with no extras, unlike startGame, which passes the Path and
        // AutoLoad values.
        Intent Main = new Intent(getApplicationContext(), game.class);
        startActivity(Main);
    }

    /**
     * Both methods are implemented in the proengine library loaded above.
     */
    public native String classGame();
    public native String getPassword();
}
