// Stand-in for the Appnext ad SDK, which no registry serves: it shows no ads, it only lets the
// app's calls run. See README.
package com.appnext.appnextsdk;

import android.content.Context;
import android.util.Log;

public class Appnext {

	private String appId;

	public Appnext(Context context) {
	}

	public void setAppID(String appId) {
		this.appId = appId;
	}

	public void showBubble() {
		Log.i("Appnext", "stand-in: no ad bubble for " + appId);
	}
}
