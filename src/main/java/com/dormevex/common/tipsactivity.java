/*
 * Shows a run of full-screen tip images, one more for each tap. onCreate puts tips0 on the
 * backmaintips layout. onTouchEvent raises currenttip and swaps the background up to tips20.
 * toquebailitado makes a held finger advance only once, and lastClick drops touches that come
 * within 100 ms of the last advance. Lifecycle callbacks, back presses, activity results and
 * broadcasts are passed to Enhance, and startActivity lets Enhance claim an intent first.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.GalleNor.BallUltimatess_titaniumpokesapphire.R;
import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;

public class tipsactivity extends Activity {
	/**
	 * Found in onCreate; onTouchEvent changes only its background image.
	 */
	RelativeLayout fondotips;
	/**
	 * Time in milliseconds of the last advance; it starts at 0, so the first touch always passes
	 * the 100 ms check.
	 */
	long lastClick = 0;
	/**
	 * Index of the tip on screen: 0 after onCreate and 1 to 20 after taps; it keeps rising past 20
	 * while the image stays on tips20.
	 */
	int currenttip=0;
	/**
	 * True when the next touch may advance; it is cleared on each advance and set again when the
	 * finger lifts.
	 */
	boolean toquebailitado=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		eliminarTitulo();
		setContentView(R.layout.activity_tipsactivity);
		fondotips =(RelativeLayout) findViewById(R.id.backmaintips);
		// tips0 is the first image, which matches currenttip starting at 0.
		fondotips.setBackgroundResource(R.drawable.tips0);
	}

	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStart() {
		super.onStart();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStart(this);
		InjectionUtils.END_INJECTION();
	}
	/**
	 * Shows a long toast that tells the user to tap to move on.
	 */
	private void mostrarCartel() {
		 Toast.makeText(this,
		 "TAP TO NEXT",
		 Toast.LENGTH_LONG).show();
		
	}
	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onStop() {
		super.onStop();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityStop(this);
		InjectionUtils.END_INJECTION();
	}

	private void eliminarTitulo() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onPause() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityPause(this);
		InjectionUtils.END_INJECTION();
		super.onPause();
	}
	 /**
	  * Takes a View so that its signature fits a view click handler; it closes the tips screen.
	  */
	 public void finish(View v) {
	       finish();
	   }
	 /**
	  * Worked tap: DOWN arrives with the flag set and more than 100 ms since lastClick, so
	  * currenttip goes from 0 to 1, tips1 is shown and the flag is cleared. Any MOVEs then return
	  * false. UP sets the flag again, so the next DOWN can show tips2.
	  */
	 @Override
		public boolean onTouchEvent(MotionEvent event) {
		 
			// Lifting the finger allows the next tap to advance
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
					toquebailitado=true;
					// The lift itself never advances.
					return false;
				}
				
				
		 // Any event after an advance and before the finger lifts is ignored, so a long press or a
		 // drag moves on by only one tip.
		 if(!toquebailitado)
		 {
			  return false;
		 }
		 // A touch within 100 ms of the last advance is dropped, but the method still returns true
		 // below.
		 if (System.currentTimeMillis() - lastClick > 100) {
	            lastClick = System.currentTimeMillis();
	        currenttip++;
	        toquebailitado=false;
	       // At 21 and above no case runs, so the counter rises while the screen stays on tips20.
	       if(currenttip<=20) switch(currenttip)
	       {
	       case 1:
	    	   fondotips.setBackgroundResource(R.drawable.tips1);
	    	   // Cases 1 to 6 also refresh the drawable state, while cases 7 to 20 only set the
	    	   // background.
	    	   fondotips.refreshDrawableState();
	    	   break;
	       case 2:
	    	   fondotips.setBackgroundResource(R.drawable.tips2);
	    	   fondotips.refreshDrawableState();
	    	   break;
	       case 3:
	    	   fondotips.setBackgroundResource(R.drawable.tips3);
	    	   fondotips.refreshDrawableState();
	    	   break;
	       case 4:
	    	   fondotips.setBackgroundResource(R.drawable.tips4);
	    	   fondotips.refreshDrawableState();
	    	   break;
	       case 5:
	    	   fondotips.setBackgroundResource(R.drawable.tips5);
	    	   fondotips.refreshDrawableState();
	    	   break;
	       case 6:
	    	   fondotips.setBackgroundResource(R.drawable.tips6);
	    	   fondotips.refreshDrawableState();
	    	   break;
	       case 7:
	    	   fondotips.setBackgroundResource(R.drawable.tips7);
	    	   break; 
	       case 8:
	    	   fondotips.setBackgroundResource(R.drawable.tips8);
	    	   break;
	       case 9:
	    	   fondotips.setBackgroundResource(R.drawable.tips9);
	    	   break;
	       case 10:
	    	   fondotips.setBackgroundResource(R.drawable.tips10);
	    	   break;
	       case 11:
	    	   fondotips.setBackgroundResource(R.drawable.tips11);
	    	   break;  
	       case 12:
	    	   fondotips.setBackgroundResource(R.drawable.tips12);
	    	   break;
	       case 13:
	    	   fondotips.setBackgroundResource(R.drawable.tips13);
	    	   break;
	       case 14:
	    	   fondotips.setBackgroundResource(R.drawable.tips14);
	    	   break;
	       case 15:
	    	   fondotips.setBackgroundResource(R.drawable.tips15);
	    	   break;
	       case 16:
	    	   fondotips.setBackgroundResource(R.drawable.tips16);
	    	   break;  
	       case 17:
	    	   fondotips.setBackgroundResource(R.drawable.tips17);
	    	   break;
	       case 18:
	    	   fondotips.setBackgroundResource(R.drawable.tips18);
	    	   break;
	       case 19:
	    	   fondotips.setBackgroundResource(R.drawable.tips19);
	    	   break;
	       case 20:
	    	   fondotips.setBackgroundResource(R.drawable.tips20);
	    	   break;
	       // Never reached, because currenttip is at least 1 after the increment and at most 20
	       // inside the guard.
	       default:
	    	   
	       }
		 }
	        // Reached by every event other than UP that passes the flag check, whether or not the
	        // tip changed.
	        return true;

		}
	/**
	 * Enhance hooks for start, stop and resume run after super, while those for pause, destroy,
	 * back press and activity result run before it.
	 */
	@Override
	@Inject(insertion = InsertionLocation.AFTER_SUPER, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onResume() {
		super.onResume();
		InjectionUtils.START_INJECTION();
		Enhance.onActivityResume(this);
		InjectionUtils.END_INJECTION();

	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	protected void onDestroy() {
		InjectionUtils.START_INJECTION();
		Enhance.onActivityDestroy(this);
		InjectionUtils.END_INJECTION();
		super.onDestroy();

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
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void sendBroadcast(Intent intent) {
		InjectionUtils.START_INJECTION();
		// The com.fgl.INVOKE action is handed to Enhance within this process instead of being
		// broadcast.
		if (intent.getAction().equals("com.fgl.INVOKE")) {
			Enhance.emulateBroadcastReceive(this, intent);
		} else {
			InjectionUtils.END_INJECTION();
			super.sendBroadcast(intent);
		}
	}

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND)
	public void startActivity(Intent intent) {
		InjectionUtils.START_INJECTION();
		// When Enhance takes the intent, the platform does not start the activity.
		if (Enhance.interceptIntent(this, intent) == false) {
			InjectionUtils.END_INJECTION();
			super.startActivity(intent);
		}
	}

}
