/*
 * Keeps BookmarksActivity's list and result handling, but reads rows from queryHistory instead.
 */
package com.garmezo;

import android.database.Cursor;

import com.garmezo.database.DatabaseHelper;

/**
 * The bookmarks screen over the history rows.
 */
public final class HistoryActivity extends BookmarksActivity {

	@Override
	protected Cursor query(DatabaseHelper helper) {
		return helper.queryHistory();
	}
}
