/*
 * Stand-in for the app's ad frame (an ad library outside this source): the FrameLayout a native
 * ad is placed in. No ad ever loads here, so it stays empty; it is a plain FrameLayout usable in
 * layouts.
 */
package com.dormevex.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdFrameLayout extends FrameLayout {

	public AdFrameLayout(Context context) {
		super(context);
	}

	public AdFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
