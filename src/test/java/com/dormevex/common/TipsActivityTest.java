/*
 * Checks that tipsactivity starts on tips0 and that each tap on the screen moves to the next tip
 * image. Touches past the last image are absorbed: after 22 taps, tips20 is still shown. The shown
 * tip is read as the resource id the backmaintips view's background was created from.
 */
package com.dormevex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.GalleNor.BallUltimatess_titaniumpokesapphire.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TipsActivityTest {

	private static int shownTip(tipsactivity activity) {
		View view = activity.findViewById(R.id.backmaintips);
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static void tap(tipsactivity activity) throws InterruptedException {
		// Each tap waits 110 ms and then sends a down and an up event at the same point and time.
		Thread.sleep(110);
		long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void eachTapShowsTheNextTipUpToTheLast() throws Exception {
		tipsactivity activity = Robolectric.buildActivity(tipsactivity.class).setup().get();
		assertEquals(R.drawable.tips0, shownTip(activity));
		tap(activity);
		assertEquals(R.drawable.tips1, shownTip(activity));
		// Taps 2 to 22 bring the total to 22, two more than the 20 needed to go from tips0 to
		// tips20.
		for (int i = 2; i <= 22; i++)
			tap(activity);
		assertEquals(R.drawable.tips20, shownTip(activity));
	}
}
