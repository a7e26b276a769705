/*
 * Runs on a background thread. It reads the whole asset into memory in 1 KB chunks, decodes it as
 * UTF-8 with outer whitespace trimmed, looks up the installed versionName, and commits both
 * strings in one preferences edit. Any failure is only logged, and because the commit comes last
 * nothing is stored then, so Utils keeps returning its empty defaults.
 */
package com.garmezo;

import android.os.AsyncTask;
import android.util.Log;

import com.garmezo.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * First-run setup: stores the video intercept script (asset intercept.js) and the app's version
 * in the preferences that Utils reads.
 */
public final class StartupTask extends AsyncTask<Void, Void, Void> {

	private final MainActivity main;

	public StartupTask(MainActivity main) {
		this.main = main;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			InputStream in = main.getAssets().open("intercept.js");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
			Utils.getPreferences(main).edit()
					.putString(Utils.KEY_INTERCEPT, out.toString("UTF-8").trim())
					.putString(Utils.KEY_VERSION, version)
					.commit();
		} catch (Exception e) {
			Log.e("StartupTask", e.toString());
		}
		return null;
	}
}
