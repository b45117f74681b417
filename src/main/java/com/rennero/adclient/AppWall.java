/*
 * Shows a full-screen web page with a progress dialog while it loads. The WebViewClient keeps
 * links starting with http inside the WebView. It hands every other URL to an external activity
 * and finishes the wall, whether or not that launch succeeds. An error before the first page
 * finishes hides the view and closes the wall. Once onPageFinished sets initialLoadFinished, later
 * errors are only logged.
 */
package com.rennero.adclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.km.house.broke.R;

import java.util.Random;

public class AppWall extends Activity {
	
	protected static final String TAG = "KM";
	/**
	 * Set by onPageFinished and never reset, so only failures before the first finished page close
	 * the wall.
	 */
	private boolean initialLoadFinished = false;
	private ProgressDialog progress;
	
    //Leadbolt
	public static String URL_SERVER = "https://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID";
	
	    
	    
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appwall);
		
		WebView adWebView = findViewById(R.id.adWebView);
		adWebView.setWebViewClient(new WebViewClient() {
	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "URL: " + url);
				boolean sendIntent = true;
				// Any URL not starting with http, such as a market: link, goes to another app;
				// returning true stops the WebView from loading it.
				if (!url.startsWith("http") && !url.startsWith("https")) {
					try {
						Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						click.addCategory(Intent.CATEGORY_BROWSABLE);
						// With no component set, the system picks the handler from the URL and the
						// browsable category alone.
						click.setComponent(null);
						startActivity(click);
						AppWall.this.finish();						
						
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(AppWall.this, "Not supported on your device.", 1000).show();						
						AppWall.this.finish();
					}
				} else {
					// Returning false lets the WebView load web links itself, so the wall stays
					// open.
					sendIntent = false;
				}
				
				return sendIntent;
			}
			
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				Log.i(TAG, "WebView failed to load. Error code:" + errorCode);
				// Once this wall's page has finished loading, later errors no longer close it.
				if(!initialLoadFinished){
					view.setVisibility(view.INVISIBLE);
					hideProgress();
					super.onReceivedError(view, errorCode, description, failingUrl);
					finish();
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "WebView onPageFinished");
				hideProgress();
				initialLoadFinished = true;	
			}

		});
		
		
		
		// A random value from 0 to 9999 is appended, so repeated loads usually request a different
		// URL.
		String urlString = URL_SERVER + "&random=" + new Random().nextInt(10000);
	             
		WebSettings webSettings = adWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        adWebView.setInitialScale(1);
        
        // Color 0 is fully transparent, so the layout behind shows through until the page paints.
        adWebView.setBackgroundColor(0);
		adWebView.loadUrl(urlString);
		
		showProgress();
	}
	
	private void showProgress() {
		// The dialog is created once and reused by later calls.
		if(progress == null) {
			progress = new ProgressDialog(this);
			progress.setMessage("Loading...");
		}
		progress.show();
	}

	private void hideProgress() {
		if((progress != null) && progress.isShowing()) {
			progress.dismiss();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides the dialog whenever the activity leaves the foreground; showProgress can show the
		// same dialog again.
		hideProgress();
	}
	
	
	/**
	 * Closes the wall; the View parameter gives it the signature a layout onClick handler needs.
	 */
	public void onClose(View v){
		finish();
	}
}
