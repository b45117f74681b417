/*
 * Holds a bitmap at a fixed position and fades it in: getOpacity advances the fade, and
 * isAnimationDone reports full opacity.
 */
package com.km.util;

import android.graphics.Bitmap;

public class AnimatedImage {
	private Bitmap image;
	private int x;
	private int y;
	private int displayImage = 0;
	/**
	 * Starts one step below zero, so the first getOpacity call returns 0 and the seventh returns
	 * 255.
	 */
	private int opacity = -50;
	
	public AnimatedImage(Bitmap image, int x, int y) {
		this.image = image;
		this.x = x;
		this.y = y;
	}
	
	public boolean isAnimationDone() {
		// Only getOpacity changes opacity, so this stays false until that method has been called
		// seven times.
		return (opacity >= 255);
	}
	
	
	public Bitmap getNextDisplay() {
		return image;
	}
	
	public int getX() { return x; }
	public int getY() { return y; }
	// Each call advances the fade-in by one step, capped at full opacity.
	public int getOpacity() {
		opacity = opacity + 50;
	
		if (opacity > 255) 
			opacity = 255;
		
		return opacity; 
	}	
}
