/*
 * Shows a full-screen interstitial ad as a loading step and then opens the game activity. onCreate
 * hides the title bar, builds an interstitial for the fixed ad unit and requests it. The listener
 * shows the ad once it loads, and it starts game and finishes this activity when loading fails,
 * when the user leaves for another app, or when the ad is closed. Lifecycle callbacks, back
 * presses, activity results and broadcasts are passed to Enhance. startActivity lets Enhance claim
 * an intent before the platform sees it.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.GalleNor.BallUltimatess_titaniumpokesapphire.R;
import com.fgl.enhance.Enhance;
import com.fgl.enhance.injection.tools.Inject;
import com.fgl.enhance.injection.tools.InjectionMethod;
import com.fgl.enhance.injection.tools.InjectionUtils;
import com.fgl.enhance.injection.tools.InsertionLocation;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class loading_admobpub extends Activity {
	 /**
	  * Created in onCreate and used from the listener, which shows it as soon as its load
	  * finishes.
	  */
	 private InterstitialAd mInterstitialAd;
	 private String ads_interticial="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Enhance.onActivityCreate(this, savedInstanceState);
		// Must run before setContentView, because requestWindowFeature throws once the content has
		// been set.
		eliminarTitulos();
		setContentView(R.layout.activity_loading_admobpub);
		// Prepare the Interstitial Ad
        mInterstitialAd = new InterstitialAd(this);
        // Insert the Ad Unit ID
        mInterstitialAd.setAdUnitId(ads_interticial);

        // A default request with no extra options; a new one is made each time this activity is
        // created.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Request the ad
        mInterstitialAd.loadAd(adRequest);
        
        // Show the ad once loaded; otherwise, or when it is left, go on to the game
        mInterstitialAd.setAdListener(new AdListener() {

        	public void onAdLoaded() {
                 	mInterstitialAd.show();
            }
        	
        	// Without an ad the user is not kept on the loading screen, so the game starts at
        	// once.
        	public void onAdFailedToLoad(int errorCode) {
        		Intent ad = new Intent(getApplicationContext(),
        				game.class);
        		// Goes through this class's startActivity override, so Enhance may take the
        		// intent; finish runs in either case.
        		startActivity(ad);
    			finish();
        	}

        	// Opening the ad moves nothing on, because the game waits until the ad is closed or
        	// the user leaves it.
        	public void onAdOpened() {
        	}
        	
        	// Starting game and finishing here means game is on screen when the user comes back,
        	// and the later onAdClosed finds isFinishing true.
        	public void onAdLeftApplication() {
        		Intent ad = new Intent(getApplicationContext(),
        				game.class);
        		startActivity(ad);
    			finish();
        	}

        	public void onAdClosed() {
        		// Left for another app, the game was started already
        		if (isFinishing()) return;
        		Intent ad = new Intent(getApplicationContext(),
        				game.class);
        		startActivity(ad);
    			finish();

        	}
        });
	}

	/**
	 * Enhance is told only after the platform has done its own start work; onStop and onResume
	 * keep the same after-super order.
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
	 * Pause, destroy, back press and activity result notify Enhance before super, so Enhance sees
	 * each event before the platform handles it.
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
		// Intents with the com.fgl.INVOKE action stay in this process and are handed to Enhance as
		// if received; all others are broadcast normally.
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
		// Enhance returns true when it handles the intent itself, and then the platform never
		// starts the activity.
		if (Enhance.interceptIntent(this, intent) == false) {
			InjectionUtils.END_INJECTION();
			super.startActivity(intent);
		}
	}

	/**
	 * Removes the title bar and makes the window full screen, so the ad layout fills the display.
	 */
	private void eliminarTitulos() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

}
