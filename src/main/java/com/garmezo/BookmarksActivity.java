/*
 * Reads every row from the cursor that query returns and copies columns 1 to 3 into BookmarkItem
 * objects. It closes the cursor and the database before building a ListView in code, and a tap
 * returns that item's address with RESULT_OK and finishes. Subclasses change only which rows are
 * read, by overriding query, as HistoryActivity does.
 */
package com.garmezo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garmezo.adapter.BookmarkAdapter;
import com.garmezo.database.DatabaseHelper;
import com.garmezo.model.BookmarkItem;

import java.util.ArrayList;

/**
 * Lists the saved rows, newest first; the picked row's "address" goes back to MainActivity.
 */
public class BookmarksActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();
		DatabaseHelper helper = new DatabaseHelper(this);
		helper.open();
		Cursor cursor = query(helper);
		// moveToFirst is false for an empty result, so the do-while never reads a missing row and
		// the list simply shows empty.
		if (cursor.moveToFirst()) {
			do {
				items.add(new BookmarkItem(cursor.getString(1), cursor.getString(2), cursor.getString(3)));
			} while (cursor.moveToNext());
		}
		cursor.close();
		helper.close();
		ListView list = new ListView(this);
		list.setAdapter(new BookmarkAdapter(this, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("address", items.get(position).address));
				finish();
			}
		});
		setContentView(list);
	}

	/**
	 * Called once from onCreate with the helper already open; the cursor must have at least four
	 * columns.
	 */
	protected Cursor query(DatabaseHelper helper) {
		return helper.queryBookmarks();
	}
}
