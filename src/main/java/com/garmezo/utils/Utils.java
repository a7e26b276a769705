/*
 * Static helpers over the app's default SharedPreferences, plus text for file sizes and video
 * durations. The preference getters supply defaults, so callers work before setup has run: an
 * empty version and script, and the download_folder string resource for the folder.
 */
package com.garmezo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;

import com.garmezo.app.R;

import java.util.Locale;

public final class Utils {

	// Keys in the app's default preferences: StartupTask writes the first two, SettingsActivity
	// the last.
	public static final String KEY_INTERCEPT = "intercept_script";
	public static final String KEY_VERSION = "version";
	public static final String KEY_DOWNLOAD_FOLDER = "download_folder";

	private Utils() {
	}

	public static SharedPreferences getPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * The version StartupTask saved, or "" before the first setup.
	 */
	public static String getSavedVersion(Context ctx) {
		return getPreferences(ctx).getString(KEY_VERSION, "");
	}

	/**
	 * The "javascript:" URL that reports each video of the page to MyJavascriptInterface, or ""
	 * until StartupTask has stored its script.
	 */
	public static String getInterceptUrl(Context ctx) {
		String script = getPreferences(ctx).getString(KEY_INTERCEPT, "");
		// Empty stays empty, so callers can test for "" instead of loading a bare "javascript:".
		return script.equals("") ? "" : "javascript:" + script;
	}

	/**
	 * Name of the folder on external storage that downloads go to.
	 */
	public static String getDownloadFolderName(Context ctx) {
		return getPreferences(ctx).getString(KEY_DOWNLOAD_FOLDER, ctx.getString(R.string.download_folder));
	}

	public static String formatSize(int size) {
		return formatFileSize(size);
	}

	/**
	 * Bytes as readable text: 512 B, 1.5 KB, 2.0 MB, 1.2 GB.
	 */
	public static String formatFileSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		// Example: 1,500,000 bytes is 1464.8 KB, which is at least 1024, so it divides once more
		// to 1.43 and prints as 1.4 MB.
		double value = size / 1024.0;
		int unit = 0;
		// The bound stops at TB, so huge sizes show as thousands of TB instead of running past the
		// array.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit ++;
		}
		// Locale.US keeps the decimal point a dot whatever the device language is.
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	/**
	 * A video's duration as m:ss or h:mm:ss, from the platform's media metadata; "" when the file
	 * has none.
	 */
	public static String getDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (millis == null) {
				return "";
			}
			// Example: 65000 ms is 65 s with no hours, giving 1:05; 3,725,000 ms is 3725 s, which
			// is 1 hour, 2 minutes and 5 seconds, giving 1:02:05.
			long seconds = Long.parseLong(millis) / 1000;
			long hours = seconds / 3600;
			if (hours > 0) {
				return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
			}
			return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
		} catch (RuntimeException e) {
			return "";
		} finally {
			// Errors from release are swallowed, so they can't replace the value already being
			// returned.
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
