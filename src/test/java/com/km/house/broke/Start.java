package com.km.house.broke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.km.common.AudioClip;
import com.km.house.broke.ui.BrokenView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

/**
 * The start: launches the app under Robolectric as Android launches it (the package's launch
 * intent from the manifest), plays the steps given as arguments as a user would, one after the
 * other, and saves a picture of the screen as target/screen.png. Steps: "press X Y" (a finger on
 * the screen at X,Y), "menu" (opens the options menu and lists it), "item ID" (picks a menu item:
 * reset, hideAd, ghostAd, burnAd), "back", "link URL" (a link tapped on the app wall), "close".
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		// JUnitCore passes no arguments to a test, so the steps reach start() through this system
		// property.
		System.setProperty("start.steps", String.join(" ", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit code is 0 only when the test passed, so a failed step shows in the exit status.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Activity activity = launchApp().get();
		// With no steps, the app is only launched and its first screen saved.
		Scanner steps = new Scanner(System.getProperty("start.steps", ""));
		while (steps.hasNext()) {
			String step = steps.next();
			if (step.equals("press")) {
				// "press" must be followed by two integers, or Scanner throws and the test fails.
				int x = steps.nextInt(), y = steps.nextInt();
				activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
				System.out.println("press " + x + "," + y + ": vibrated "
						+ shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds()
						+ " ms, pop played: " + popPlayed(find(activity, BrokenView.class)));
			} else if (step.equals("menu")) {
				// RoboMenu fills a menu off-screen; no options panel is actually opened.
				Menu menu = new RoboMenu(activity);
				activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
				for (int i = 0; i < menu.size(); i++) {
					System.out.println("menu item: " + menu.getItem(i).getTitle());
				}
			} else if (step.equals("item")) {
				String id = steps.next();
				// An unknown name gives id 0, which matches no item; pick then returns false,
				// which is ignored here.
				pick(activity, context.getResources().getIdentifier(id, "id", context.getPackageName()));
				System.out.println("item " + id + ": adView "
						+ (activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
			} else if (step.equals("back")) {
				// Only the key-down event is sent, with no key-up.
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else if (step.equals("link")) {
				// Valid only once the app wall is the current activity; otherwise web is null.
				WebView web = find(activity, WebView.class);
				String url = steps.next();
				// True means the client took the link away from the WebView.
				boolean handedOn = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
				System.out.println("link " + url + ": " + (handedOn ? "handed to the system" : "loads in the wall"));
			} else if (step.equals("close")) {
				find(activity, Button.class).performClick();
			}
			// The sleep lets the view's redraw timer, which runs on its own thread, post its work;
			// idle then runs that work on the main looper.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.isFinishing()) {
				System.out.println(activity.getClass().getSimpleName() + " finished");
			}
			// Each started intent is taken off the queue, so it is reported once.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				System.out.println("started: " + (started.getComponent() != null ? started.getComponent().getClassName()
						: started.getAction() + " " + started.getDataString()) + " flags=0x" + Integer.toHexString(started.getFlags()));
				// Only intents naming a class are launched; a market link has no activity to start
				// here and is only printed.
				if (started.getComponent() != null) {
					// Later steps go to the new activity; the old one is left as it is.
					activity = launch(started).get();
					WebView web = find(activity, WebView.class);
					if (web != null) {
						System.out.println("app wall loading " + shadowOf(web).getLastLoadedUrl() + ", JavaScript "
								+ web.getSettings().getJavaScriptEnabled() + ", progress shown: "
								+ ShadowDialog.getLatestDialog().isShowing());
					}
				}
			}
		}
		File png = saveScreen(activity, new File("target/screen.png"));
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
		// setup() drives the activity through create, start, resume and visible, as a real launch
		// does.
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** Starts the app's launcher activity from the package's launch intent, as Android does. */
	public static ActivityController<? extends Activity> launchApp() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Gives null when the manifest declares no launcher activity, and launch then fails.
		return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Picks an item of the activity's options menu as the window does when the user taps it. */
	public static boolean pick(Activity activity, int itemId) {
		return activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
	}

	public static MotionEvent touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** Whether the view's pop sound was played through its SoundPool. */
	public static boolean popPlayed(BrokenView view) throws ReflectiveOperationException {
		Field blast = BrokenView.class.getDeclaredField("blast");
		Field pool = AudioClip.class.getDeclaredField("pool");
		blast.setAccessible(true);
		pool.setAccessible(true);
		// Stays true once the pop has played since the pool was made, so it cannot tell which
		// press played it.
		return shadowOf((SoundPool) pool.get(blast.get(view))).wasResourcePlayed(R.raw.pop);
	}

	/** Draws the view as the screen shows it once the cracks' fade-in (seven frames) is done. */
	public static Bitmap frames(View view) {
		// The view must be laid out; a width or height of 0 makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Each draw moves the fade one step on; clearing first keeps earlier, fainter frames from
		// showing through the last one.
		for (int i = 0; i < 7; i++) {
			bitmap.eraseColor(0);
			view.draw(canvas);
		}
		return bitmap;
	}

	private static File saveScreen(Activity activity, File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			frames(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	public static <T extends View> T find(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	/**
	 * Depth-first, checking the view before its children, so the first match in layout order is
	 * returned, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
