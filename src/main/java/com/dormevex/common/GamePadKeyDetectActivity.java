/*
 * Waits for one button press from a game pad, hands it back to the calling activity, then closes.
 * The caller passes the button position as an extra and, if the pad is already known, its name,
 * descriptor and MOGA flag. Key events arrive through onKeyDown and MOGA presses through the
 * MogaHelper callback onMogaKeyDown. Both paths run isSameDevice before returning the key code
 * with setResult. A Handler countdown refreshes the on-screen seconds each second and finishes the
 * activity at zero, as does a touch, so those paths end without a result.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;

import com.dormevex.johngbalite.R;

public class GamePadKeyDetectActivity extends Activity implements MogaHelper.Callback {

	private TextView mTextViewMsg = null;
	private Handler mHandler = new Handler();
	/**
	 * CANCEL_SECONDS is a static constant, so it is already 15 when this instance field is
	 * initialized, even though it is declared below.
	 */
	private int mRemainSecond = CANCEL_SECONDS; // Unit : Second
	private static final int CANCEL_SECONDS = 15;
	private String mDeviceName = "";
	/**
	 * Stays -1 when the caller sends no position; it is only echoed back in the result.
	 */
	private int mPosition = -1;
	private boolean mMoga = false;
	private MogaHelper mMogaHelper = new MogaHelper();
	private String mDeviceDescriptor = "";
	public static final String INTENT_DEVICENAME = "DeviceName";
	public static final String INTENT_POSITION = "Position";
	public static final String INTENT_MOGA = "Moga";
	public static final String INTENT_KEYCODE = "KeyCode";
	public static final String INTENT_DESCRIPTOR = "Descriptor";
	
	public static final int MOGA_UNKNOWN = 0;
	public static final int MOGA_TRUE = 1;
	public static final int MOGA_FALSE = -1;
		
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

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		setContentView(R.layout.gamepad_keydetect);
		// Registers this activity as the MogaHelper callback, so MOGA presses reach onMogaKeyDown;
		// uninit in onDestroy undoes it.
		mMogaHelper.init(this, this);
	
		mDeviceName = getIntent().getStringExtra(INTENT_DEVICENAME);
		if( mDeviceName == null )
			mDeviceName = "";
		mPosition = getIntent().getIntExtra(INTENT_POSITION, -1);
		mMoga = getIntent().getBooleanExtra(INTENT_MOGA, false);
		mDeviceDescriptor = getIntent().getStringExtra(INTENT_DESCRIPTOR);
			
		mTextViewMsg = (TextView) findViewById(R.id.textView_gamepad_keydetect_msg);
		
		// The message shows the full 15 before the first tick, which updateTimer schedules one
		// second later.
		updateMessage();
		updateTimer();
		
		// getActionBar exists only from Honeycomb on, hence the version check; the home icon is
		// hidden.
		if (EmuEnvironment.isHoneycombOrLater() ) {
			getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		}
	}

	
	
	@Override
	public void onDestroy() {
		 {
			Enhance.onActivityDestroy(this);
		}
		super.onDestroy();
		// Drops the pending countdown tick so it cannot update the text or call finish after the
		// activity is gone.
		mHandler.removeCallbacksAndMessages(null);
		mMogaHelper.uninit();
	}

	@Override
	public void onPause() {
		 {
			Enhance.onActivityPause(this);
		}
		super.onPause();
		mMogaHelper.onPasue();
	}

	@Override
	public void onResume() {
		super.onResume();
		 {
			Enhance.onActivityResume(this);
		}
		mMogaHelper.onResume();
	}

	private void updateMessage() {
		mTextViewMsg.setText(String.format(getString(R.string.msg_gamepad_keydetect), mRemainSecond));
	}
	
	/**
	 * Each tick re-posts itself, so only one tick is pending at a time: 15 becomes 14 after one
	 * second. On the fifteenth tick the count reaches 0 and the activity finishes without
	 * setResult, which leaves the caller a canceled result with no data.
	 */
	private void updateTimer() {
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				mRemainSecond--;
				updateMessage();
				if (mRemainSecond<=0)
					finish();
				else
					updateTimer();
			}
		}, 1000);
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
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch closes the screen without a result, so it acts as cancel.
		finish();		
		return super.onTouchEvent(event);
	}

	boolean isSameDevice(boolean moga, String name, String descriptor) {
		// With neither a name nor a descriptor from the caller, the pad has no binding yet, so the
		// first pad pressed is accepted.
		if( mDeviceName.isEmpty() && mDeviceDescriptor.isEmpty() ) {
			// no device assigned yet, accept any
 			return true;
		}
		
		if( mMoga != moga ) {
			return false;
		}
		
		// The descriptor is preferred when both sides have one; stored "x" and event "x" match
		// even if the names differ. Names are compared only when a descriptor is missing on either
		// side.
		if( !mDeviceDescriptor.isEmpty() && !descriptor.isEmpty() ) {
			return mDeviceDescriptor.equals(descriptor);
		} else if( !mDeviceName.isEmpty() && !name.isEmpty() ) {
			return mDeviceName.equals(name);
		}
		// Neither identifier can be compared, so the press is treated as coming from another
		// device.
		return false;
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home, power and menu keep their default handling and are never recorded as mappings.
		switch( keyCode ) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_MENU:
			return super.onKeyDown(keyCode, event);
		default:
			break;
		}
		
		String deviceName = GamePadDevice.getInputDeviceName(event.getDeviceId());
		String deviceDescriptor = GamePadDevice.getInputDeviceDescpritor(event.getDeviceId());
		// A key with neither a name nor a descriptor cannot be tied to a pad, so it is consumed
		// and ignored, and the countdown continues.
		if( deviceName.isEmpty() && deviceDescriptor.isEmpty() )
			return true;
		// Key events are always checked as non-MOGA, so a pad bound as MOGA rejects them.
		if( !isSameDevice( false, deviceName, deviceDescriptor) ) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT)
			.show();
			return true;
		}
		Intent intent = new Intent();
		intent.putExtra(INTENT_DEVICENAME, deviceName);
		intent.putExtra(INTENT_POSITION, mPosition);
		intent.putExtra(INTENT_MOGA, false);
		intent.putExtra(INTENT_KEYCODE, keyCode);
		intent.putExtra(INTENT_DESCRIPTOR, deviceDescriptor);
		setResult(Activity.RESULT_OK, intent);
		finish();

		return true;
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

	@Override
	public void onMogaKeyDown(int id, String name, int keyCode) {
		// MOGA presses carry no descriptor, so matching falls back to the device name.
		if( !isSameDevice(true, name, "") ) {
			Toast.makeText(this, R.string.msg_gamepad_different, Toast.LENGTH_SHORT)
			.show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra(INTENT_DEVICENAME, name);
		intent.putExtra(INTENT_POSITION, mPosition);
		intent.putExtra(INTENT_MOGA, true);
		intent.putExtra(INTENT_KEYCODE, keyCode);
		// An empty descriptor is returned, so the caller keeps identifying MOGA pads by name only.
		intent.putExtra(INTENT_DESCRIPTOR, "");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * The mapping is decided on key down; releases need no action.
	 */
	@Override
	public void onMogaKeyUp(int id, String name, int keyCode) {
		
	}
	
	
}
