/*
 * Drives the app's menu screens end to end through the AppTest helpers, such as start, pick,
 * started, returnResult, answer and waitFor. Each test starts the main activity and picks a menu
 * item, then works the screen that opens: bookmarks, history, settings, help, rate, share and
 * exit. Results are handed back to main before it is checked. The sleeps between visits keep list
 * order predictable.
 */
package com.garmezo;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmezo.adapter.BookmarkAdapter;
import com.garmezo.adapter.DownloadsAdapter;
import com.garmezo.app.R;
import com.garmezo.model.DownloadItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {

	/**
	 * Checks that the address field comes filled with main's current pageUrl, saves it, and hands
	 * the finished screen's result back to main.
	 */
	private void bookmark() {
		pick(R.id.mnuAddToBookmarks);
		AddToBookmarksActivity add = started(AddToBookmarksActivity.class);
		assertEquals(main.pageUrl, ((EditText) add.findViewById(R.id.etAddress)).getText().toString());
		((Button) add.findViewById(R.id.btnSave)).performClick();
		assertTrue(add.isFinishing());
		returnResult(add);
	}

	/** Opens a list screen from the menu, checks its rows and picks the first one. */
	private void pickFirst(int menuItemId, Class<? extends BookmarksActivity> type, String... addresses) {
		pick(menuItemId);
		BookmarksActivity screen = started(type);
		// The list is the only child of the content root, so these screens must set a bare
		// ListView as their content.
		ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		BookmarkAdapter adapter = (BookmarkAdapter) list.getAdapter();
		assertEquals(addresses.length, adapter.getCount());
		for (int i = 0; i < addresses.length; i++) {
			assertEquals(addresses[i], adapter.getItem(i).address);
		}
		// Only row 0 is bound; its date must read as a relative time ending in "ago".
		assertTrue(((TextView) adapter.getView(0, null, list).findViewById(R.id.tvDate)).getText().toString().endsWith("ago"));
		// Clicking row 0, the newest entry, makes the screen hand that address back, which
		// loadedUrl then reports.
		list.performItemClick(null, 0, 0);
		returnResult(screen);
	}

	@Test
	public void bookmarksAreAddedListedAndOpened() throws Exception {
		start();
		visit("www.example.org", "Org");
		bookmark();
		assertEquals(main.getString(R.string.bookmarkissucessfullyadded), ShadowToast.getTextOfLatestToast());
		// The pause keeps the two entries at least a second apart, so newest-first order does not
		// depend on a timestamp tie.
		Thread.sleep(1100);
		visit("www.example.com", "Com");
		bookmark();
		// The second bookmark of the same page still leaves two rows below, so a duplicate address
		// adds no entry.
		bookmark();
		pickFirst(R.id.mnuBooksmarks, BookmarksActivity.class, "http://www.example.com", "http://www.example.org");
		assertEquals("http://www.example.com", loadedUrl());
	}

	@Test
	public void historyListsPagesAndOpensOne() throws Exception {
		start();
		visit("www.example.org", "Org");
		Thread.sleep(1100);
		visit("www.example.com", "Com");
		pickFirst(R.id.mnuHistory, HistoryActivity.class, "http://www.example.com", "http://www.example.org");
		assertEquals("http://www.example.com", loadedUrl());
	}

	@Test
	public void settingsFolderIsUsedByListAndDownload() throws Exception {
		start();
		pick(R.id.mnuSettings);
		PreferenceActivity settings = started(SettingsActivity.class);
		// Row 0 of the settings list is the folder preference; its dialog shows the default name
		// "VideoDownloads".
		settings.getListView().performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) dialog.findViewById(android.R.id.edit);
		assertEquals("VideoDownloads", name.getText().toString());
		name.setText("MyClips");
		answer(AlertDialog.BUTTON_POSITIVE);
		File folder = new File(Environment.getExternalStorageDirectory(), "MyClips");
		// The file is made before start() runs again, so the restarted list has to read the folder
		// from the saved setting.
		folder.mkdirs();
		assertTrue(new File(folder, "old.mp4").createNewFile());
		start();
		ListView list = (ListView) main.findViewById(R.id.lvList);
		assertEquals("old.mp4", ((DownloadItem) ((DownloadsAdapter) list.getAdapter()).items.get(0)).fileName);
		download(serve(10) + "new.mp4", "new.mp4");
		final File file = new File(folder, "new.mp4");
		// The download counts only once all 10 bytes from serve(10) sit in the newly chosen
		// folder.
		waitFor(() -> file.length() == 10);
	}

	@Test
	public void helpRateShareAndExit() {
		start();
		pick(R.id.mnuHelp);
		HelpActivity help = started(HelpActivity.class);
		ScrollView scroll = (ScrollView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
		pick(R.id.mnuRate);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.garmezo.app", rate.getDataString());
		pick(R.id.mnuSharePage);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text must have its %package% placeholder replaced.
		assertTrue(text, text.startsWith("Download videos") && !text.contains("%package%"));
		pick(R.id.mnuExit);
		// The negative button keeps the app open; only the positive one finishes main.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		pick(R.id.mnuExit);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
