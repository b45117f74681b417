/*
 * Hosts the crack view's layout, keeps the screen on with a dim wake lock, and routes menu and
 * back-key actions. onCreate creates the wake lock, onStart acquires it and onStop releases it.
 * onStop also cancels BrokenView's shared timer, which the view restarts on its next layout. The
 * reset item only sets BrokenView's static flag, and the view's timer task does the clearing. Back
 * opens AppWall and finishes this activity.
 */
package com.km.house.broke.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.rennero.adclient.AppWall;
import com.rennero.adclient.Rennero;
import com.km.common.AudioClip;
import com.km.house.broke.R;

public class Player extends Activity {
	private static final String TAG = "KM";
	
	AudioClip blast;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.player);

		//ADClient
		Rennero.initialize(this);
		
		try { 
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);	        
	        // SCREEN_DIM_WAKE_LOCK keeps the screen on but lets it dim; a failure here is only
	        // logged.
	        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, WAKE_LOCK_TAG);
		} catch (Exception e) {
			Log.v(TAG, "Error setting Power always on", e);
		}
		Log.v(TAG, "Started Service");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the app wall (AppWall) and closes this activity instead of only closing it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Intent appWall = new Intent(Player.this, AppWall.class);
			startActivity(appWall);
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
        case R.id.reset:
            // Takes effect on BrokenView's next timer tick, within about 150 ms.
            BrokenView.reset = true; 
            break;
        case R.id.hideAd:
            // INVISIBLE keeps the ad's space in the layout rather than collapsing it as GONE
            // would.
            findViewById(R.id.adView).setVisibility(View.INVISIBLE);         
            break;
        case R.id.ghostAd:
        	onGhostPhoto();
        	break;
        case R.id.burnAd:
        	onBurnPhone();
        	break;
		default:
			// Items not handled here go to the default handling, and its result is returned.
			result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * Goes to the ghost photo app in the market.
     */
	public void onGhostPhoto() {
	    Log.v(TAG, "Ghost Photo Prank");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.house.ghost"));
		// NEW_TASK opens the store page in its own task instead of on top of this activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}  
	
	/**
     * Goes to the burn phone app in the market.
     */
	public void onBurnPhone() {
	    Log.v(TAG, "Burn Phone Prank");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.km.house.burn"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	protected AudioClip getAudioClip(int id) {
		return new AudioClip(this, id);
	}
	
	private static final String WAKE_LOCK_TAG = "Broke My Phone";
    private PowerManager.WakeLock mWakeLock;

	@Override 
    public void onStart() { 
        super.onStart();
        // The isHeld checks keep acquire and release paired across the alternating onStart and
        // onStop calls.
        if (!mWakeLock.isHeld()) {
        	mWakeLock.acquire();
        }
    } 

    @Override 
    public void onStop() { 
        super.onStop(); 
        if (mWakeLock.isHeld()) {
        	mWakeLock.release();
        }
        
        // Stops the ticking thread while the activity is stopped; it runs again only once
        // BrokenView is laid out again.
        if (BrokenView.updateTimer != null) {
            BrokenView.updateTimer.cancel();
        }
    } 
}
