/*
 * Builds and shows the dialog in one call and returns it, so the caller can keep or dismiss it.
 */
package com.garmezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Asks a yes/no question; only yes runs the action.
 */
public final class ConfirmDialog {

	private ConfirmDialog() {
	}

	public static AlertDialog show(Activity activity, String title, String text, String noLabel, String yesLabel, final Runnable onYes) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(text)
				.setNegativeButton(noLabel, null)
				.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onYes.run();
					}
				})
				.show();
	}
}
