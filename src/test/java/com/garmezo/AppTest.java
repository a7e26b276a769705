/*
 * Shared base for the Robolectric tests. Each test starts MainActivity through its full lifecycle,
 * then uses helpers that type queries, press dialog buttons, pick menu items and pass results
 * back, running the main looper after each so posted work happens. Static download state is
 * cleared before each test and running tasks are cancelled after, so one test's downloads can't
 * reach the next. serve starts a loopback HTTP server, which stop shuts down.
 */
package com.garmezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.garmezo.adapter.DownloadsAdapter;
import com.garmezo.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the launcher does and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ActivityController<MainActivity> controller;
	protected MainActivity main;
	protected HttpServer server;

	/**
	 * The static collections outlive each activity instance, so they must be emptied before
	 * start() runs.
	 */
	@Before
	public final void clearStatics() {
		MainActivity.activeDownloads.clear();
		MainActivity.downloadTasks.clear();
		DownloadsAdapter.durationCache.clear();
	}

	@After
	public final void stop() {
		// cancel(true) interrupts the worker threads so they stop writing files once the test is
		// over.
		for (Object task : MainActivity.downloadTasks.values()) {
			((MainActivity.DownloadTask) task).cancel(true);
		}
		if (server != null) {
			server.stop(0);
		}
	}

	protected final MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		main = controller.get();
		idle();
		return main;
	}

	protected static void idle() {
		// Runs every main-looper task that is due; background threads are not waited for, which is
		// what waitFor is for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected final WebView webView() {
		return (WebView) main.findViewById(R.id.vdd_webView);
	}

	protected final String loadedUrl() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	/** Opens a page as the user would, and plays the engine's part: it loads, its title comes. */
	protected final void visit(String query, String title) {
		// Submitting fires the query listener, which loads the URL. The shadow records the load
		// but adds no history entry, so the entry is pushed by hand and the title callback is
		// called directly.
		main.searchView.setQuery(query, true);
		shadowOf(webView()).pushEntryToHistory(loadedUrl());
		shadowOf(webView()).getWebChromeClient().onReceivedTitle(webView(), title);
	}

	/** Offers a URL as a found video and presses Download in the dialog. */
	protected final void download(String url, String fileName) {
		main.handleVideoUrl(Uri.parse(url), false);
		// The dialog that handleVideoUrl opened is the latest one Robolectric has seen; the name
		// typed here replaces the offered one before Download is pressed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.etFileName)).setText(fileName);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	/** Presses a button of the dialog on screen. */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	protected final void pick(int menuItemId) {
		MenuItem item = main.optionsMenu.findItem(menuItemId);
		main.onOptionsItemSelected(item);
		idle();
	}

	/** Starts the activity that main asked for, as the system would. */
	protected final <T extends Activity> T started(Class<T> type) {
		Intent intent = shadowOf(main).peekNextStartedActivity();
		// Peeking first makes a wrong screen fail the assert without using up the intent;
		// getNextStartedActivity then takes it off the queue.
		assertTrue(intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Hands the result of a finished screen back to main. */
	protected final void returnResult(Activity screen) {
		// The screen's own intent tells the shadow which startActivityForResult call this result
		// answers.
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** Lets the drawer's animation run: Robolectric draws no frames by itself. */
	protected final void frames() {
		View decor = main.getWindow().getDecorView();
		// A canvas the size of the decor view; each draw lets the drawer advance its animation by
		// one frame.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// 40 frames of 16 ms move the looper clock forward by 640 ms in all.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			decor.draw(canvas);
		}
	}

	/** Waits, running the main looper, until the condition holds (at most 10 s). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Fails once 10 s of real time have passed; the 20 ms sleep gives background threads
			// time to work between checks.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * A loopback server that sends the given number of bytes for any path. Paths with "unsized"
	 * get no length; paths with "broken" get no length and lose the connection halfway.
	 */
	protected final String serve(final int size) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the returned URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean broken = path.contains("broken");
			// A length of 0 makes HttpServer send a chunked body with no Content-Length header.
			exchange.sendResponseHeaders(200, broken || path.contains("unsized") ? 0 : size);
			OutputStream out = exchange.getResponseBody();
			// Bytes cycle through 0 to 250. A broken path sends only half of them, for example
			// 1500 of 3000.
			for (int i = 0; i < (broken ? size / 2 : size); i++) {
				out.write(i % 251);
			}
			if (broken) {
				out.flush();
				// Throwing before close aborts the exchange, so the client sees the connection end
				// in the middle of the body.
				throw new IOException("connection lost");
			}
			out.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
