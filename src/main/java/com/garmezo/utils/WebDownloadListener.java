/*
 * Passes every download URL the WebView reports to MainActivity.handleVideoUrl. The user agent,
 * disposition, mime type and length are ignored.
 */
package com.garmezo.utils;

import android.net.Uri;
import android.webkit.DownloadListener;

import com.garmezo.MainActivity;

/**
 * A download that the page starts is offered as a video.
 */
public final class WebDownloadListener implements DownloadListener {

	private final MainActivity main;

	public WebDownloadListener(MainActivity main) {
		this.main = main;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		main.handleVideoUrl(Uri.parse(url), true);
	}
}
