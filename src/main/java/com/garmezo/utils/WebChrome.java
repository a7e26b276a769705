/*
 * Forwards the WebView's progress, title and icon callbacks unchanged to the WebController given
 * at construction, so the browser tab handles all page events in one place.
 */
package com.garmezo.utils;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class WebChrome extends WebChromeClient {

	private final WebController controller;

	public WebChrome(WebController controller) {
		this.controller = controller;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		controller.onProgressChanged(newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		controller.titleReceived(title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		controller.iconReceived(icon);
	}
}
