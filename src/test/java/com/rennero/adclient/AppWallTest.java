/*
 * Builds AppWall directly and checks the page it loads, its progress dialog, the errors it handles
 * before and after the first page finishes, how it routes links and its close button. Setup takes
 * the WebViewClient from the WebView's shadow, so tests call its callbacks themselves in place of
 * real page loads.
 */
package com.rennero.adclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.km.house.broke.R;
import com.km.house.broke.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AppWallTest {
	private AppWall wall;
	private WebView web;
	private WebViewClient client;

	@Before
	public void open() {
		wall = Robolectric.buildActivity(AppWall.class).setup().get();
		web = wall.findViewById(R.id.adWebView);
		client = shadowOf(web).getWebViewClient();
	}

	@Test
	public void loadsTheWallWithProgressUntilThePageFinishes() {
		String url = shadowOf(web).getLastLoadedUrl();
		// Pattern.quote makes the server URL match literally, so a suffix such as "&random=42"
		// passes and "&random=12345" fails.
		assertTrue(url, url.matches(Pattern.quote(AppWall.URL_SERVER + "&random=") + "\\d{1,4}"));
		assertTrue(web.getSettings().getJavaScriptEnabled());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// Calling the callback directly acts as the page finishing, which must dismiss the
		// progress dialog.
		client.onPageFinished(web, url);
		assertFalse(progress.isShowing());
		// Once a page has finished, a later error leaves the wall open.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
		assertFalse(wall.isFinishing());
	}

	@Test
	public void errorBeforeTheFirstPageHidesTheWebViewAndClosesTheWall() {
		// An error before any page has finished hides the WebView, dismisses the progress dialog
		// and finishes the wall.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", AppWall.URL_SERVER);
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(wall.isFinishing());
	}

	@Test
	public void webLinksLoadInTheWallAndOtherLinksGoToTheSystem() {
		// false lets the WebView load a web link itself, so nothing starts and the wall stays
		// open.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/app"));
		assertNull(shadowOf(wall).getNextStartedActivity());
		assertFalse(wall.isFinishing());

		// true hands the link on as a VIEW intent with the BROWSABLE category and no component, so
		// the system picks the app, and the wall closes.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.app"));
		Intent click = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals("market://details?id=com.example.app", click.getDataString());
		assertTrue(click.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(click.getComponent());
		assertTrue(wall.isFinishing());
	}

	@Test
	public void linkNoAppCanOpenShowsANoticeAndClosesTheWall() {
		// With activity checks on, no app resolves the market link, so the start fails and the
		// wall shows a toast but still finishes.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.app"));
		assertEquals("Not supported on your device.", ShadowToast.getTextOfLatestToast());
		assertTrue(wall.isFinishing());
	}

	@Test
	public void closeButtonClosesTheWall() {
		// Start.find returns the first Button in depth-first order, so this relies on the close
		// button being the wall's first button.
		Start.find(wall, Button.class).performClick();
		assertTrue(wall.isFinishing());
	}
}
