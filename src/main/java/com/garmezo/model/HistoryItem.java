package com.garmezo.model;

import android.util.Log;

public final class HistoryItem {
	
	public String title;		
	public String source;
	public String url;
	public String thumbnail;
	public long timestamp;
	public HistoryItem(String title, String source, String url, String thumbnail, long timestamp) {
		this.title = title;		
		this.source = source; 
		this.url = url;
		Log.e("URL","URL: " + this.url);
		this.thumbnail = thumbnail;
		this.timestamp = timestamp;
	}
}
