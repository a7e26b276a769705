/*
 * Parses the URL by intent: scheme rules, so a plain URL such as mailto: or tel: becomes an
 * ACTION_VIEW intent with the URL as its data. The intent is then started from MainActivity, and
 * the boolean tells the WebView client whether the URL was handled.
 */
package com.garmezo.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebView;

import com.garmezo.MainActivity;

import java.net.URISyntaxException;

/**
 * Hands URLs that a browser can't load (intent:, market:, tel: and the like) to an app that takes
 * them.
 */
public final class WebIntentUtils {

	private final MainActivity activity;

	public WebIntentUtils(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * True when an app took the URL, false when nothing takes it.
	 */
	public boolean startActivityForUrl(WebView view, String url) {
		Intent intent;
		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException e) {
			// A malformed URI reports false instead of throwing.
			return false;
		}
		// A page may only open what a link could: no given component.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// Only a missing target is caught; any other exception from startActivity reaches the
			// caller.
			return false;
		}
	}
}
