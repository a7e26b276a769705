/*
 * Fills two editable fields from the "label" and "address" extras of the starting Intent. On Save,
 * it writes them with the current time as a bookmark row through DatabaseHelper, returns the typed
 * address as the "result" extra with RESULT_OK, and closes. The helper is opened and closed inside
 * the click, so no database connection outlives one save.
 */
package com.garmezo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.garmezo.app.R;
import com.garmezo.database.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the page's "label" and "address", editable; Save stores the bookmark.
 */
public class AddToBookmarksActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_bookmarks);
		final EditText label = (EditText) findViewById(R.id.etLabel);
		final EditText address = (EditText) findViewById(R.id.etAddress);
		label.setText(getIntent().getStringExtra("label"));
		address.setText(getIntent().getStringExtra("address"));
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				DatabaseHelper helper = new DatabaseHelper(AddToBookmarksActivity.this);
				helper.open();
				// The format BookmarkAdapter reads. The address is unique, so a second save of
				// one address adds no row.
				String date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
				helper.insertBookmark(label.getText().toString(), address.getText().toString(), date);
				helper.close();
				// The address is read again from the field, so the caller gets what the user
				// typed, not the incoming extra.
				setResult(RESULT_OK, new Intent().putExtra("result", address.getText().toString()));
				finish();
			}
		});
	}
}
