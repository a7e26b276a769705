/*
 * Gathers three WebViewClient events and three WebChromeClient events in one interface. Only
 * shouldOverrideUrlLoading returns a value, and it goes straight back to the WebView.
 */
package com.garmezo.utils;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * What a browser tab does with its WebView's events; WebClient and WebChrome hand them on.
 */
public interface WebController {

	void onPageStarted(String url, Bitmap favicon);

	void onPageFinished(String url);

	boolean shouldOverrideUrlLoading(WebView view, String url);

	void onProgressChanged(int progress);

	void titleReceived(String title);

	void iconReceived(Bitmap favicon);
}
