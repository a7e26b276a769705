/*
 * Holds one history entry's title, file name, URL, extension and timestamp; the constructor also
 * writes the URL to the error log.
 */
package com.garmezo.model;

import android.util.Log;

public final class HistoryItem {
	
	public String title;		
	public String fileName;
	public String url;
	public String extension;
	public long timestamp;
	public HistoryItem(String title, String fileName, String url, String extension, long timestamp) {
		this.title = title;		
		this.fileName = fileName; 
		this.url = url;
		Log.e("URL","URL: " + this.url);
		this.extension = extension;
		this.timestamp = timestamp;
	}
}
