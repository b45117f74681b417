// Stand-in for the Rennero ad network's client library, which is not part of this build: it only
// takes the call that Player makes at start and shows no ads.
package com.rennero.adclient;

import android.content.Context;
import android.util.Log;

public class Rennero {
	public static void initialize(Context context) {
		Log.i("Rennero", "Ad client stand-in: no ads are served");
	}
}
