/*
 * Holds one download row's name, URL, size and status; the two-argument constructor makes an item
 * that is still loading, with size 0.
 */
package com.garmezo.model;

public final class DownloadItem {
	public String fileName;
	public String url;
	public long fileSize;
	/**
	 * An empty summary makes the adapter show the formatted size instead.
	 */
	public String summary = "";
	public boolean loading = false;
	public boolean paused = false;
	public DownloadItem(String fileName, String url, long fileSize) {	
		this.fileName = fileName;
		this.url = url;
		this.fileSize = fileSize;						
	}
	
	public DownloadItem(String fileName, String url) {	
		this.fileName = fileName;
		this.url = url;
		this.fileSize = 0;				
		this.loading = true;
	}
}
