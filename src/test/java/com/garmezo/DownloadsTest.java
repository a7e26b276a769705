/*
 * Download tests on a started MainActivity, using files under external storage and the local
 * server from serve. They cover writing a file and its row, unsized and broken transfers, the
 * two-download limit, offline handling, the file list with its sizes, durations, thumbnails and
 * filter, and the row menu's play, delete, pause, resume and cancel. Background work is awaited
 * with waitFor or sleeps before the main looper runs.
 */
package com.garmezo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garmezo.adapter.DownloadsAdapter;
import com.garmezo.app.R;
import com.garmezo.model.DownloadItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends AppTest {

	private static File folder(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	private DownloadsAdapter adapter() {
		return (DownloadsAdapter) ((ListView) main.findViewById(R.id.lvList)).getAdapter();
	}

	@Test
	public void downloadWritesFileAndShowsRow() throws Exception {
		String url = serve(3000) + "clip.mp4";
		start();
		// Reads the name the dialog proposes before download() types its own.
		main.handleVideoUrl(Uri.parse(url), false);
		String offered = ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etFileName)).getText().toString();
		assertTrue(offered, offered.endsWith(".mp4"));
		download(url, "clip.mp4");
		// The new row is at index 0 and stays loading until the transfer ends.
		final DownloadItem row = (DownloadItem) adapter().items.get(0);
		assertEquals("clip.mp4", row.fileName);
		assertTrue(row.loading);
		waitFor(() -> !row.loading);
		File file = new File(folder("VideoDownloads"), "clip.mp4");
		// All 3000 served bytes reach the file in the VideoDownloads folder.
		assertEquals(3000, file.length());
		// When done, the row's url changes from the web address to the local path.
		assertEquals(file.getPath(), row.url);
		// 3000 / 1024 = 2.93, shown as 2.9 KB.
		assertEquals("2.9 KB", row.summary);
		View view = adapter().getView(0, null, (ListView) main.findViewById(R.id.lvList));
		assertEquals("2.9 KB", ((TextView) view.findViewById(R.id.tvSize)).getText().toString());
	}

	@Test
	public void unsizedDownloadShowsItsSizeAndBrokenOneStaysOpen() throws Exception {
		String url = serve(3000);
		start();
		// With no length sent, the size comes from the bytes written; the broken transfer sends
		// 1500 bytes and then fails.
		download(url + "unsized.mp4", "unsized.mp4");
		download(url + "broken.mp4", "broken.mp4");
		// Rows list newest first, so the broken one is at 0.
		final DownloadItem broken = (DownloadItem) adapter().items.get(0);
		final DownloadItem unsized = (DownloadItem) adapter().items.get(1);
		final MainActivity.DownloadTask task = (MainActivity.DownloadTask) MainActivity.downloadTasks.get("broken.mp4");
		// A FINISHED task means the broken transfer has ended, so the row state checked below is
		// final.
		waitFor(() -> !unsized.loading && task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("2.9 KB", unsized.summary);
		// The lost connection is not shown as done: the row and its task stay for Cancel.
		assertTrue(broken.loading);
		assertSame(task, MainActivity.downloadTasks.get("broken.mp4"));
	}

	@Test
	public void atMostTwoDownloadsAtOnce() throws Exception {
		// 100000 bytes keep the first two transfers busy while the third is tried.
		String url = serve(100000);
		start();
		download(url + "a.mp4", "a.mp4");
		download(url + "b.mp4", "b.mp4");
		download(url + "c.mp4", "c.mp4");
		// The third is refused with a toast and adds no task, no row and no file.
		assertEquals(main.getString(R.string.onlydownload2video), ShadowToast.getTextOfLatestToast());
		assertEquals(2, MainActivity.downloadTasks.size());
		// b, the second one started, is the newest row.
		assertEquals("b.mp4", ((DownloadItem) adapter().items.get(0)).fileName);
		assertFalse(new File(folder("VideoDownloads"), "c.mp4").exists());
	}

	@Test
	public void offlineOffersNoDialog() {
		start();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, the link is still reported as handled, but only a toast appears.
		assertTrue(main.handleVideoUrl(Uri.parse("http://example.org/clip.mp4"), false));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Internet"));
		// Back online, the same link is offered again.
		shadowOf(cm).setActiveNetworkInfo(online);
		main.handleVideoUrl(Uri.parse("http://example.org/clip.mp4"), false);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Writes a zero-filled file of the given size and sets its modified time, which orders the
	 * list.
	 */
	private static File put(String name, int size, long modified) throws Exception {
		File file = new File(folder("VideoDownloads"), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		// Set after closing, so the write itself can't change the time again.
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void listShowsFilesNewestFirstAndFilters() throws Exception {
		File old = put("cats.mp4", 2048, 1000000000000L);
		// dogs is newer, so it lists first; 1,500,000 bytes shows as 1.4 MB.
		File recent = put("dogs.mp4", 1500000, 1100000000000L);
		// 65000 ms of duration shows as 1:05.
		ShadowMediaMetadataRetriever.addMetadata(recent.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		ShadowMediaMetadataRetriever.addMetadata(recent.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "8");
		ShadowMediaMetadataRetriever.addMetadata(recent.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "6");
		// The frame is 8 pixels wide, so the width check below tells it apart from the loading
		// image.
		final Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// The platform takes the frame from the middle of the video, in microseconds.
		ShadowMediaMetadataRetriever.addFrame(recent.getPath(), 32500000L, frame);
		start();
		assertEquals(2, adapter().items.size());
		ListView list = (ListView) main.findViewById(R.id.lvList);
		View row = adapter().getView(0, null, list);
		assertEquals("dogs.mp4", ((TextView) row.findViewById(R.id.tvFileName)).getText().toString());
		assertEquals("1.4 MB", ((TextView) row.findViewById(R.id.tvSize)).getText().toString());
		assertEquals("1:05", ((TextView) row.findViewById(R.id.tvDuration)).getText().toString());
		final ImageView thumb = (ImageView) row.findViewById(R.id.ivThumb);
		// The thumbnail comes from the background pool, so its width is polled.
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 8);
		// 2048 bytes is exactly 2.0 KB.
		assertEquals("2.0 KB", ((TextView) adapter().getView(1, null, list).findViewById(R.id.tvSize)).getText().toString());
		((EditText) main.findViewById(R.id.etSearch)).setText("CAT");
		assertEquals(1, adapter().items.size());
		assertEquals(old.getPath(), ((DownloadItem) adapter().items.get(0)).url);
		((EditText) main.findViewById(R.id.etSearch)).setText("");
		assertEquals(2, adapter().items.size());
	}

	private PopupMenu tapRow(int position) {
		ListView list = (ListView) main.findViewById(R.id.lvList);
		// Clicking a row opens its PopupMenu, fetched as the latest one shown.
		list.performItemClick(adapter().getView(position, null, list), position, position);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private static void choose(PopupMenu popup, int id) {
		// Calls the popup's listener directly with the item of the given id.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		idle();
	}

	@Test
	public void rowMenuPlaysAndDeletesAfterConfirm() throws Exception {
		File file = put("cats.mp4", 10, 1000000000000L);
		start();
		PopupMenu popup = tapRow(0);
		// A finished file offers two items: 1 plays and 2 deletes.
		assertEquals(2, popup.getMenu().size());
		choose(popup, 1);
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		// Play asks any video viewer to open the file's Uri.
		assertEquals(Uri.fromFile(file), play.getData());
		choose(tapRow(0), 2);
		// Answering no keeps both the file and its row.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(file.exists());
		assertEquals(1, adapter().items.size());
		choose(tapRow(0), 2);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertEquals(0, adapter().items.size());
		((EditText) main.findViewById(R.id.etSearch)).setText("cat");
		assertEquals(0, adapter().items.size());
	}

	@Test
	public void rowMenuPausesResumesAndCancels() throws Exception {
		// 200000 bytes leave time to pause while the transfer is still running.
		String url = serve(200000);
		start();
		download(url + "long.mp4", "long.mp4");
		final File file = new File(folder("VideoDownloads"), "long.mp4");
		waitFor(() -> file.length() > 0);
		PopupMenu popup = tapRow(0);
		// Item 3 reads pause while the transfer runs and resume once it is paused.
		assertEquals(main.getString(R.string.pause), popup.getMenu().findItem(3).getTitle().toString());
		choose(popup, 3);
		// Two samples 600 ms apart with equal length show that writing stopped.
		Thread.sleep(600);
		long paused = file.length();
		Thread.sleep(600);
		assertEquals(paused, file.length());
		popup = tapRow(0);
		assertEquals(main.getString(R.string.resume), popup.getMenu().findItem(3).getTitle().toString());
		choose(popup, 3);
		waitFor(() -> file.length() > paused);
		// Item 4 is Cancel; confirming ends the task and removes the partial file and its row.
		choose(tapRow(0), 4);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(MainActivity.downloadTasks.isEmpty());
		assertFalse(file.exists());
		assertEquals(0, adapter().items.size());
	}
}
