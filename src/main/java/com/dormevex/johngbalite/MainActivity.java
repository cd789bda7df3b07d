package com.dormevex.johngbalite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dormevex.common.EmuActivity;
import com.dormevex.common.EmuKeyPad;

/**
 * The emulator screen of this free version: EmuActivity joined with the LiteVersionHelper, which
 * shows the ads and the licence dialog, and with the controller settings dialog.
 */
public class MainActivity extends EmuActivity {
	// Market page of this app
	private static final String MARKET_URI = "market://details?id=";

	// Controller settings (order of R.array.title_array_controller_settings)
	private static final int CONTROLLER_TURBO_A = 0;
	private static final int CONTROLLER_TURBO_B = 1;
	private static final int CONTROLLER_TOGGLE_LR = 2;
	private static final int CONTROLLER_HIDE_VPAD = 3;

	// Free version helper
	private LiteVersionHelper mLiteHelper = null;

	// Activity event
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The helper sends its messages through the handler of EmuActivity
		mLiteHelper = new LiteVersionHelper(this, mHandler, MARKET_URI
				+ getPackageName(), FirebaseAnalytics.getInstance(this));

		// onCreate (sets the layout and opens the ROM)
		super.onCreate(savedInstanceState);

		// Ads need the views of the layout
		mLiteHelper.onCreate();

		// Airplane mode without network: the game does not start
		if (mLiteHelper.isRestrictionEnabled(this)) {
			Toast.makeText(this, R.string.msg_main_lite_restriction,
					Toast.LENGTH_LONG).show();
			setResult(false);
			finish();
		}
	}

	@Override
	public void onPause() {
		mLiteHelper.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLiteHelper.onResume();
	}

	@Override
	public void onDestroy() {
		mLiteHelper.onDestroy();
		super.onDestroy();
	}

	// Handler method
	@Override
	protected void onHandleMessage(Message msg) {
		switch (msg.what) {
		// The core found no valid licence
		case HANDLER_LICENSE_ERROR:
			mLiteHelper.showLicenseErrorDlg();
			break;

		// The licence dialog was closed
		case LiteVersionHelper.HANDLER_ID_CLOSE:
			setResult(false);
			finish();
			break;

		default:
			super.onHandleMessage(msg);
			break;
		}
	}

	// Dialog
	/** Show controller dialog */
	@Override
	protected void showControllerDlg() {
		boolean[] checked = { (mTurboKeyState & EmuKeyPad.KEY_A) != 0,
				(mTurboKeyState & EmuKeyPad.KEY_B) != 0, mToggleLR, mHideVPad };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_main_controller);
		builder.setMultiChoiceItems(R.array.title_array_controller_settings,
				checked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						switch (which) {
						case CONTROLLER_TURBO_A:
							mTurboKeyState = isChecked ? (mTurboKeyState | EmuKeyPad.KEY_A)
									: (mTurboKeyState & ~EmuKeyPad.KEY_A);
							setTurbo(mTurboKeyState);
							break;

						case CONTROLLER_TURBO_B:
							mTurboKeyState = isChecked ? (mTurboKeyState | EmuKeyPad.KEY_B)
									: (mTurboKeyState & ~EmuKeyPad.KEY_B);
							setTurbo(mTurboKeyState);
							break;

						case CONTROLLER_TOGGLE_LR:
							mToggleLR = isChecked;
							mView.setEnableToggleLR(mToggleLR);
							break;

						case CONTROLLER_HIDE_VPAD:
							mHideVPad = isChecked;
							setVPadEnabled(!mHideVPad);
							break;

						default:
							break;
						}
					}
				});
		builder.setPositiveButton(R.string.button_close, null);
		builder.show();
	}
}
