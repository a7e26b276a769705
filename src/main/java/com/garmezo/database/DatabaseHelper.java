/*
 * Manages a SQLite database named dvDB with two tables of the same shape, bookmarks and history,
 * each holding a label, an address and a create date. Callers must call open() before any query or
 * insert, because those use the database field it sets. Queries return rows newest first by
 * create_date. The history cursor is already moved to its first row, but the bookmark cursor is
 * not. A schema version change drops both tables and recreates them empty.
 */
package com.garmezo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Tables dropped on upgrade; this list must name every table that onCreate makes.
	 */
	private static final String[] tableNames = new String[]{
			"bookmarks_info",
			"history_info"
	};
	
	public static final String[] bookmarkColumns = new String[]{
			"_id",
			"label",
			"address",			
			"create_date"
	};
	public static final String[] historyColumns = new String[]{
			"_id",
			"label",
			"address",			
			"create_date"
	};
	/**
	 * Null until open() runs.
	 */
	private SQLiteDatabase database;
	public DatabaseHelper(Context ctx) {
		super(ctx, "dvDB", null, 1);
	}	
	
	public final Cursor queryBookmarks() {
		final String[] columns = bookmarkColumns;
		final Cursor mCursor = database.query(true, "bookmarks_info", columns, null, null, null,
				null, "create_date DESC", null);
		// Returned unpositioned, so callers must move it before reading a row.
		return mCursor;
	}
	
	public final Cursor queryHistory() {
		final String[] columns = historyColumns;
		final Cursor mCursor = database.query(true, "history_info", columns, null, null, null,
				null, "create_date DESC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}	
	
	public final long insertBookmark(String label, String address, final String createDate) {
		final ContentValues values = new ContentValues();		
		values.put("label", label);
		values.put("address", address);		
		values.put("create_date", createDate);		
		// Returns the new row id, or -1 on failure; address is unique in this table, so saving the
		// same address twice fails with -1.
		return database.insert("bookmarks_info", null, values);
	}
	
	public final long insertHistory(String label, String address, final String createDate) {
		final ContentValues values = new ContentValues();		
		values.put("label", label);
		values.put("address", address);		
		values.put("create_date", createDate);		
		// History has no unique constraint on address, so the same page can be stored many times.
		return database.insert("history_info", null, values);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE bookmarks_info(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "label TEXT,"
				+ "address TEXT unique,"				
				+ "create_date DATETIME DEFAULT CURRENT_TIMESTAMP )");
		
		db.execSQL("CREATE TABLE history_info(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "label TEXT,"
				+ "address TEXT,"				
				+ "create_date DATETIME DEFAULT CURRENT_TIMESTAMP )");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		// Drops all stored data, whatever the old and new versions are.
		for (final String x : tableNames) {
			db.execSQL("DROP TABLE IF EXISTS " + x);
		}
		onCreate(db);
	}
	
	public final DatabaseHelper open() {
		// Opens or creates the file and runs onCreate or onUpgrade first when needed; it can be
		// slow and throws if the database cannot be opened.
		database = getWritableDatabase();
		return this;
	}
}
