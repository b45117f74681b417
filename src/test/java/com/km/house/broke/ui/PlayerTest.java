/*
 * Runs the launcher activity, Player, under Robolectric and checks its layout, its wake lock and
 * redraw timer, touch-driven cracks with vibration and sound, its options menu and its key
 * handling. The method marked @Before launches it through the package's launch intent and finds
 * its BrokenView. Crack tests press with ACTION_DOWN, let the timer and the main looper run, draw
 * the view into a bitmap and read pixel alpha, where 255 means cracked and 0 means untouched.
 */
package com.km.house.broke.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.km.house.broke.R;
import com.km.house.broke.Start;
import com.rennero.adclient.AppWall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
	/**
	 * Kept so a test can drive the activity lifecycle itself, as the wake-lock test does with
	 * stop().
	 */
	private ActivityController<? extends android.app.Activity> controller;
	private Player player;
	private BrokenView view;

	@Before
	public void launch() throws Exception {
		controller = Start.launchApp();
		// The cast assumes the launch intent resolves to Player; any other launcher activity makes
		// every test fail here.
		player = (Player) controller.get();
		// Depth-first search of the decor view that returns the first BrokenView, or null if there
		// is none.
		view = Start.find(player, BrokenView.class);
	}

	@Test
	public void launchShowsTheBreakableScreenBelowTheAd() {
		View ad = player.findViewById(R.id.adView);
		assertTrue(ad.isShown());
		assertTrue(view.isShown());
		// getTop and getBottom are relative to each view's parent.
		assertTrue(view.getTop() >= ad.getBottom());
		assertTrue(view.getHeight() > 0);
	}

	@Test
	public void wakeLockIsHeldWhileStartedAndStopReleasesItAndTheRedrawTimer() {
		// Assumes the most recent wake lock the shadow recorded is the one Player acquired at
		// start.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.stop();
		assertFalse(lock.isHeld());
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so this shows that
		// stop cancelled the shared static timer.
		assertThrows(IllegalStateException.class, () -> BrokenView.updateTimer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void pressCracksTheScreenWhereTouchedWithVibrationAndSound() throws Exception {
		press(100, 100);
		press(220, 250);
		Bitmap screen = frames();
		assertCrackAround(screen, 100, 100);
		assertCrackAround(screen, 220, 250);
		// The shadow vibrator reports the duration of the vibration it recorded, which must be 50
		// ms.
		assertEquals(50, shadowOf(player.getSystemService(Vibrator.class)).getMilliseconds());
		assertTrue(Start.popPlayed(view));
	}

	@Test
	public void moveAndUpAddNoCrack() throws Exception {
		// MOVE and UP must still report the event as handled, yet they leave (100, 100) fully
		// transparent and play no pop.
		assertTrue(view.dispatchTouchEvent(Start.touch(MotionEvent.ACTION_MOVE, 100, 100)));
		assertTrue(view.dispatchTouchEvent(Start.touch(MotionEvent.ACTION_UP, 100, 100)));
		assertEquals(0, Color.alpha(frames().getPixel(100, 100)));
		assertFalse(Start.popPlayed(view));
	}

	@Test
	public void menuHasFourItemsAndResetClearsEveryCrack() throws Exception {
		// onCreatePanelMenu fills the menu as the window would when the options panel opens, and
		// the item order is checked as well as the count.
		Menu menu = new RoboMenu(player);
		assertTrue(player.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		int[] ids = {R.id.reset, R.id.hideAd, R.id.ghostAd, R.id.burnAd};
		assertEquals(ids.length, menu.size());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], menu.getItem(i).getItemId());
		}
		press(100, 100);
		press(220, 250);
		assertCrackAround(frames(), 100, 100);
		// Returns true only when the pick was handled, and it must then clear both cracks.
		assertTrue(Start.pick(player, R.id.reset));
		Bitmap screen = frames();
		assertEquals(0, Color.alpha(screen.getPixel(100, 100)));
		assertEquals(0, Color.alpha(screen.getPixel(220, 250)));
	}

	@Test
	public void hideAdHidesTheBanner() {
		assertTrue(Start.pick(player, R.id.hideAd));
		assertEquals(View.INVISIBLE, player.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void storeItemsOpenTheirMarketPagesInANewTask() {
		String[] pages = {"market://details?id=com.km.house.ghost", "market://details?id=com.km.house.burn"};
		int[] items = {R.id.ghostAd, R.id.burnAd};
		for (int i = 0; i < items.length; i++) {
			assertTrue(Start.pick(player, items[i]));
			// getNextStartedActivity consumes the intent it returns, so each pass sees only the
			// page its own pick started.
			Intent page = shadowOf(player).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
			// Exact equality means NEW_TASK is the only flag set.
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, page.getFlags());
		}
	}

	@Test
	public void backOpensTheAppWallAndOtherKeysAreLeftToActivity() {
		// A key the activity leaves alone starts nothing and does not finish Player.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertNull(shadowOf(player).getNextStartedActivity());
		assertFalse(player.isFinishing());

		// Starting an activity that the manifest does not declare now throws.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With that check on, this start also proves that AppWall is declared in the manifest, and
		// Player finishes once it hands over.
		assertEquals(AppWall.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());
	}

	private void press(int x, int y) {
		// Dispatched to the view directly, not through the activity as Start's press step does.
		view.dispatchTouchEvent(Start.touch(MotionEvent.ACTION_DOWN, x, y));
	}

	/** Lets the 150 ms redraw timer tick, then draws the view as the screen shows it. */
	private Bitmap frames() throws InterruptedException {
		// The real-time sleep spans several 150 ms ticks, and idle then runs any work left queued
		// on the main looper.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Start.frames erases and redraws seven times, so the bitmap shows the crack fully faded
		// in.
		return Start.frames(view);
	}

	/** A 100x80 crack image centred on (x, y) covers x - 50 .. x + 49 and y - 40 .. y + 39. */
	private static void assertCrackAround(Bitmap screen, int x, int y) {
		// For a press at (100, 100), (50, 60) and (149, 139) must be opaque and (49, 59) and (150,
		// 140) transparent. Only these two diagonal corners are probed.
		assertEquals(255, Color.alpha(screen.getPixel(x - 50, y - 40)));
		assertEquals(255, Color.alpha(screen.getPixel(x + 49, y + 39)));
		assertEquals(0, Color.alpha(screen.getPixel(x - 51, y - 41)));
		assertEquals(0, Color.alpha(screen.getPixel(x + 50, y + 40)));
	}
}
