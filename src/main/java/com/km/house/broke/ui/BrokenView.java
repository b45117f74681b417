/*
 * Draws crack images over a layout wherever the user touches, each held as an AnimatedImage whose
 * frame and opacity are drawn on every redraw. A touch queues a new image in tempBreaks on the UI
 * thread. A Timer task runs every 150 ms, moves queued images into breaks, and requests a redraw
 * while any image is still animating. Setting the static reset flag makes the next tick drop every
 * image. The timer is static, so all instances share it; onLayout restarts it and Player's onStop
 * cancels it.
 */
package com.km.house.broke.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.km.common.AudioClip;
import com.km.house.broke.R;
import com.km.util.AnimatedImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BrokenView extends LinearLayout {
	private static final String 	TAG = "KM";
	private Context 			mContex;
	private List<AnimatedImage> breaks = new ArrayList<AnimatedImage>();
	private List<AnimatedImage> tempBreaks = new ArrayList<AnimatedImage>();
	/**
	 * Static, so it can be set from outside without a reference to the view; the update task
	 * clears it after emptying breaks.
	 */
	public static boolean reset = false;
	
	Paint p = new Paint();

	/**
	 * Shared by all instances: startUpdateTimer replaces it and Player cancels it when stopped.
	 */
	protected static Timer updateTimer;
	
	Bitmap breakImage;
	AudioClip blast;
	
	public BrokenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public BrokenView(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
		this.mContex 			= context;
		// LinearLayout skips onDraw by default, so without this call the cracks would never be
		// drawn.
		setWillNotDraw(false);
		Log.i(TAG, "Version Number:" + Build.VERSION.SDK_INT);
		
		// One of the two crack images is picked per view, and every touch on that view reuses it.
		if(new Random().nextBoolean()){
			this.breakImage= getImage(R.drawable.break1);
		}else{
			this.breakImage= getImage(R.drawable.break2);
		}   
		
		// A failing sound clip is only logged; blast stays null and touches play no sound.
		try {
			this.blast = getAudioClip(R.raw.pop); 
		} catch (Exception e) {
			Log.i(TAG, "Error Creating Sounds", e);
		}
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every layout pass cancels and restarts the timer, so only the task from the latest
		// layout keeps running.
		startUpdateTimer();
	}
	
	
	public Context getContex() {
		return mContex;
	}

	protected Bitmap getImage(int id) {
		return BitmapFactory.decodeResource(getContex().getResources(), id);
	}
	
	protected AudioClip getAudioClip(int id) {
		return new AudioClip(getContex(), id);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	
		super.dispatchDraw(canvas);
		// Drawing walks a copy, so the timer thread adding to or replacing breaks does not change
		// the list being iterated.
		List<AnimatedImage> tBreaks = new ArrayList<AnimatedImage>();
		tBreaks.addAll(breaks);
		for (AnimatedImage breakpos : tBreaks) {
			if (breakpos != null) {
				// Get the next display frame of the animation

				p.setAlpha(breakpos.getOpacity());
				Bitmap frame = breakpos.getNextDisplay();
				canvas.drawBitmap(frame, breakpos.getX(), breakpos.getY(), p);
			}

		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Add a break centered on the pressed point
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			// Shifts from the touch point to the image's top-left corner; for a 200x100 image
			// touched at (300, 400) it is drawn at (200, 350).
			x = x - (breakImage.getWidth() / 2);
			y = y - (breakImage.getHeight() / 2);
			
			// tempBreaks is shared with the timer thread, which drains it under the same lock.
			synchronized (tempBreaks) {
				this.tempBreaks.add(new AnimatedImage(breakImage, x, y));
			}
			
			Log.v(TAG, "X= " + x + ", Y=" + y);
			
			//Vibrate
			Vibrator v = (Vibrator) mContex.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(50);
			
	        // The new crack only appears after the next timer tick has moved it into breaks and
	        // requested another redraw.
	        postInvalidate();
	        
			//Play Sound
	        try {
	        	if(this.blast != null)
	        		this.blast.play();			
			} catch (Exception e) {
				//Ignore play sound exception
			}
		}
			
		// Returning true for every action keeps this view receiving the rest of the gesture.
		return true;
	}
	
    /** If the update timer is still alive, this will cancel and restart it.
     */
    protected void startUpdateTimer() {
        // cancel the current timer, if any exists
        if (updateTimer != null) {
            updateTimer.cancel();
        }

        // create a new timer and start it
		updateTimer  = new Timer();
        // The first tick runs at once, then every 150 ms on the timer's own thread.
        updateTimer.schedule(new UpdateTask(), 0, 150);
    }
	
    private class UpdateTask extends TimerTask {
        public void run() {
        	if(!reset){
        		synchronized (tempBreaks) {
        			breaks.addAll(tempBreaks);
        			tempBreaks.clear();
        		}
        	
        		// At most one redraw is requested per tick, and only while some image is still
        		// animating; once all are done the view stops redrawing.
        		for (AnimatedImage breakpos : breaks) {
					if (!breakpos.isAnimationDone()) {
						postInvalidate();
						break;
					}
				}
        		
        	}else{
        		//Reset the breaks
        		breaks = new ArrayList<AnimatedImage>();
				// Clearing the flag here lets later ticks go back to merging new touches.
				reset = false;
				postInvalidate();	
        	}
        }
    }
}
