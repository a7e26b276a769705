// Stand-in for the Appnext welcome ad, which no registry serves: it loads no ad, it only lets the
// app's calls run. See README.
package com.appnext.appnextsdk.welcome;

import android.content.Context;
import android.util.Log;

public class AppnextWelcome {

	private final String id;

	public AppnextWelcome(Context context, String id) {
		this.id = id;
	}

	public void load() {
		Log.i("AppnextWelcome", "stand-in: no welcome ad for " + id);
	}
}
