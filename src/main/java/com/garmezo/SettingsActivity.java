/*
 * Loads the preference screen from the settings XML resource; PreferenceActivity saves each change
 * into the default preferences that Utils.getPreferences returns.
 */
package com.garmezo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garmezo.app.R;

/**
 * Sets the download folder name that Utils.getDownloadFolderName reads.
 */
public final class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
