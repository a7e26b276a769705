/*
 * Forwards page start, page finish and link decisions from the WebView to the WebController. The
 * controller's boolean is returned as is: true stops the WebView loading the URL, and false lets
 * it load.
 */
package com.garmezo.utils;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class WebClient extends WebViewClient {

	private final WebController controller;

	public WebClient(WebController controller) {
		this.controller = controller;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		controller.onPageStarted(url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		controller.onPageFinished(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return controller.shouldOverrideUrlLoading(view, url);
	}
}
