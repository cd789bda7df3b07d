/*
 * Builds a translucent horizontal strip holding a clock and a battery text view, pinned to the
 * frame's top left and hidden until setVisibility shows it. onCreate registers one receiver for
 * time and battery broadcasts and fills both views at once; onDestroy unregisters it. The receiver
 * sends battery intents to updateBattery and every other action to updateClock.
 */
package com.dormevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * The clock and the battery level, shown over the frame in fullscreen where the status bar is
 * hidden. The time ticks and battery changes the system broadcasts keep them current.
 */
public class InfoViews {
	private static final int TEXT_SIZE = 12; // sp
	private static final int PADDING = 4; // dp

	private LinearLayout mLayout = null;
	private TextView mClockView = null;
	private TextView mBatteryView = null;
	private BroadcastReceiver mReceiver = null;

	public InfoViews(Context context, float density, FrameLayout frame) {
		// Converts dp to pixels: 4 dp at density 2.0 gives 8 px.
		int padding = (int) (PADDING * density);

		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setBackgroundColor(0x60000000);
		mLayout.setPadding(padding, 0, padding, 0);
		mLayout.setVisibility(View.INVISIBLE);

		mClockView = createTextView(context);
		mBatteryView = createTextView(context);
		// Double left padding sets the battery text apart from the clock.
		mBatteryView.setPadding(padding * 2, 0, 0, 0);
		mLayout.addView(mClockView);
		mLayout.addView(mBatteryView);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		frame.addView(mLayout, params);
	}

	private TextView createTextView(Context context) {
		TextView view = new TextView(context);
		view.setTextColor(Color.WHITE);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
		return view;
	}

	/** Starts listening to the clock and the battery */
	public void onCreate(Context context) {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Tick, time-set and time-zone intents all just refresh the clock.
				if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
					updateBattery(intent);
				else
					updateClock(context);
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		// The battery broadcast is sticky: its last value comes back at once
		Intent battery = context.registerReceiver(mReceiver, filter);
		if (battery != null)
			updateBattery(battery);
		// Filled at once instead of waiting up to a minute for the first tick.
		updateClock(context);
	}

	/** Stops listening */
	public void onDestroy(Context context) {
		// The null check makes a repeated onDestroy, or one without onCreate, do nothing, since
		// unregistering an unknown receiver throws.
		if (mReceiver != null) {
			context.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	public void setVisibility(int visibility) {
		mLayout.setVisibility(visibility);
		// Raising the strip keeps it above views added to the frame later.
		if (visibility == View.VISIBLE)
			mLayout.bringToFront();
	}

	private void updateClock(Context context) {
		// The format follows the user's 12- or 24-hour setting.
		mClockView.setText(DateFormat.getTimeFormat(context).format(new Date()));
	}

	private void updateBattery(Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Level 150 of scale 200 gives 75%; a missing level (-1) or zero scale leaves the old
		// text, avoiding division by zero.
		if (level >= 0 && scale > 0)
			mBatteryView.setText((level * 100 / scale) + "%");
	}
}
