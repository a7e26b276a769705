/*
 * Browser-side tests on a started MainActivity. They cover first-run setup, how typed text becomes
 * a URL, blocked sites, history navigation, the drawer, saved history rows, the ways a video link
 * opens the download dialog, and the intercept script's timed loads. Most tests call the
 * WebViewClient and WebChromeClient callbacks through the shadow by hand, because Robolectric's
 * WebView loads nothing and fires no page events.
 */
package com.garmezo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.garmezo.adapter.DownloadsAdapter;
import com.garmezo.app.R;
import com.garmezo.database.DatabaseHelper;
import com.garmezo.fragment.FragmentWebBrowserTab;
import com.garmezo.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowserTest extends AppTest {

	@Test
	public void startShowsBrowserMenuAndDrawer() throws Exception {
		start();
		assertEquals("file:///android_asset/home.html", loadedUrl());
		// The search view is the search item's action view, the same object the other tests type
		// into.
		assertTrue(main.optionsMenu.findItem(R.id.action_search).getActionView() == main.searchView);
		assertNotNull(main.searchView);
		assertTrue(((ListView) main.findViewById(R.id.lvList)).getAdapter() instanceof DownloadsAdapter);
		assertTrue(main.findViewById(R.id.left_drawer).findViewById(R.id.etSearch) instanceof EditText);
		// Online with no saved version: the first-run setup stores the script and the version.
		waitFor(() -> !Utils.getSavedVersion(main).equals(""));
		assertEquals("1.0", Utils.getSavedVersion(main));
		assertTrue(Utils.getInterceptUrl(main).startsWith("javascript:"));
		assertTrue(Utils.getInterceptUrl(main).contains("MyJavascriptInterface.onVideoSrcItercept("));
	}

	@Test
	public void offlineStartToastsAndSkipsSetup() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, NetworkUtils reports offline before start() runs.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Internet"));
		// Gives a wrongly started setup time to write, so the empty values below prove it was
		// skipped.
		Thread.sleep(200);
		idle();
		assertEquals("", Utils.getSavedVersion(main));
		assertEquals("", Utils.getInterceptUrl(main));
	}

	@Test
	public void searchLoadsAddressesAndQueries() {
		start();
		main.searchView.setQuery("www.example.org", true);
		assertEquals("http://www.example.org", loadedUrl());
		main.searchView.setQuery("127.0.0.1", true);
		assertEquals("http://127.0.0.1", loadedUrl());
		main.searchView.setQuery("ftp.example.org", true);
		assertEquals("ftp://ftp.example.org", loadedUrl());
		main.searchView.setQuery("funny cats", true);
		assertTrue(loadedUrl().endsWith("&q=funny+cats"));
		// An empty query loads nothing, so the search URL is still the last load.
		main.searchView.setQuery("", true);
		assertTrue(loadedUrl().endsWith("&q=funny+cats"));
	}

	@Test
	public void youtubeIsNotLoaded() {
		start();
		main.searchView.setQuery("www.youtube.com", true);
		// The start event is sent by hand; on a youtube URL the tab loads the not-allowed page
		// instead.
		shadowOf(webView()).getWebViewClient().onPageStarted(webView(), loadedUrl(), null);
		assertEquals("file:///android_asset/youtube_not_allowed.html", loadedUrl());
		webView().loadUrl("http://example.org");
		// A youtube link clicked from another page is refused too; true means the WebView does not
		// load it.
		assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "https://m.youtube.com/watch?v=1"));
		assertEquals("file:///android_asset/youtube_not_allowed.html", loadedUrl());
	}

	@Test
	public void refreshBackForwardAndLeave() {
		start();
		// As after the system ended the app in the background: the menu still reaches the browser.
		controller.recreate();
		// recreate builds a new activity instance, so main must be read again.
		main = controller.get();
		idle();
		visit("www.example.org", "Org");
		visit("www.example.com", "Com");
		pick(R.id.mnuRefresh);
		assertEquals(1, shadowOf(webView()).getReloadInvocations());
		// With history present, Back goes back in the WebView instead of finishing.
		main.onBackPressed();
		assertEquals("http://www.example.org", webView().getUrl());
		assertFalse(main.isFinishing());
		pick(R.id.mnuForward);
		assertEquals("http://www.example.com", webView().getUrl());
		// Back, then the page loads anew and the forward history is gone: Forward reloads the
		// page that was left.
		main.onBackPressed();
		shadowOf(webView()).pushEntryToHistory("http://www.example.org");
		pick(R.id.mnuForward);
		// The page comes through loadUrl, so it shows as the last loaded URL, and lastQuery ends
		// up empty.
		assertEquals("http://www.example.com", loadedUrl());
		assertEquals("", main.lastQuery);
		// With nowhere to go back to, Back leaves as usual.
		shadowOf(webView()).setCanGoBack(false);
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeButtonOpensAndClosesDrawer() {
		start();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		shadowOf(main).clickMenuItem(android.R.id.home);
		// frames() lets the drawer animation finish, so isDrawerOpen shows the final state.
		frames();
		assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.left_drawer)));
		// Opening the drawer moves focus to its search field.
		assertTrue(main.findViewById(R.id.etSearch).isFocused());
		shadowOf(main).clickMenuItem(android.R.id.home);
		frames();
		assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.left_drawer)));
	}

	@Test
	public void titleRecordsPageEnablesForwardAndSavesHistory() {
		start();
		visit("www.example.org", "Org");
		assertEquals("Org", main.pageTitle);
		assertEquals("http://www.example.org", main.pageUrl);
		// Item 2 stays disabled after one page and becomes enabled once going back leaves a page
		// ahead; the check happens on the title event.
		assertFalse(main.optionsMenu.getItem(2).isEnabled());
		visit("www.example.com", "Com");
		main.onBackPressed();
		// After Back, the title event comes again for the earlier page, and that is when the menu
		// state updates.
		shadowOf(webView()).getWebChromeClient().onReceivedTitle(webView(), "Org");
		assertTrue(main.optionsMenu.getItem(2).isEnabled());
		DatabaseHelper helper = new DatabaseHelper(main).open();
		Cursor cursor = helper.queryHistory();
		String rows = "";
		do {
			rows += cursor.getString(1) + " " + cursor.getString(2) + ";";
		} while (cursor.moveToNext());
		// Three title events made three rows, so a revisited page is saved again.
		assertEquals(3, cursor.getCount());
		assertTrue(rows, rows.contains("Com http://www.example.com;") && rows.contains("Org http://www.example.org;"));
		cursor.close();
		helper.close();
	}

	@Test
	public void mediaLinkDownloadAndScriptOpenTheDialog() {
		start();
		// The page title set here is what the offered file name starts with.
		main.setPageInfo("Cats", "http://example.org");
		// A URL ending in a video extension opens the dialog, and true keeps the WebView from
		// loading it.
		assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "http://example.org/a/clip.mp4"));
		assertDialog(".mp4");
		// A download whose URL has no extension is still offered, named with .mp4.
		shadowOf(webView()).getDownloadListener().onDownloadStart("http://example.org/get?id=7", "", "", "video/x", 10);
		assertDialog(".mp4");
		FragmentWebBrowserTab.JavascriptInterface js = (FragmentWebBrowserTab.JavascriptInterface)
				shadowOf(webView()).getJavascriptInterface("MyJavascriptInterface");
		// The script's callback, called as the page would call it, offers the source with its own
		// extension.
		js.onVideoSrcItercept("http://example.org/b/movie.webm");
		assertDialog(".webm");
		// Sources that stay unsupported open nothing.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		js.onVideoSrcItercept("blob:http://example.org/1");
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Checks that a dialog is showing, its title, and that the offered name is the page title plus
	 * the extension, then closes it.
	 */
	private static void assertDialog(String extension) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Download Video As:", shadowOf(dialog).getTitle().toString());
		String name = ((EditText) dialog.findViewById(R.id.etFileName)).getText().toString();
		assertTrue(name, name.startsWith("Cats") && name.endsWith(extension));
		dialog.dismiss();
	}

	@Test
	public void sameMediaUrlWithinFiveSecondsIsIgnored() {
		start();
		WebView web = webView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/clip.mp4");
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The same URL again within five seconds is still consumed (true) but shows no new dialog.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/clip.mp4"));
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void otherLinksLoadOrGoToApps() {
		start();
		WebView web = webView();
		// Ordinary pages, with or without an extension, return false, so the WebView loads them
		// itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/page.html"));
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/news/savings"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Other schemes go to WebIntentUtils, which starts an ACTION_VIEW intent with the URL as
		// its data.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:me@example.org"));
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:me@example.org", mail.getDataString());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:123"));
		assertEquals("tel:123", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void tapLoadsTheStoredScript() throws Exception {
		start();
		// The script must be stored first, or a tap would have no URL to load.
		waitFor(() -> !Utils.getInterceptUrl(main).equals(""));
		main.searchView.setQuery("www.example.org", true);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap.
		webView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		webView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(Utils.getInterceptUrl(main), loadedUrl());
	}

	@Test
	public void scriptLoadsEverySecondWhileShown() throws Exception {
		start();
		waitFor(() -> !Utils.getInterceptUrl(main).equals(""));
		// The home page stops the loader.
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), loadedUrl());
		// The home page must leave no timer running: 1.5 s later the URL loaded by hand is still
		// the last load.
		Thread.sleep(300);
		idle();
		webView().loadUrl("http://www.example.org/home");
		Thread.sleep(1500);
		idle();
		assertEquals("http://www.example.org/home", loadedUrl());
		// A real page finishing starts the timer, and waitFor sees the script URL loaded.
		main.searchView.setQuery("www.example.org", true);
		shadowOf(webView()).getWebViewClient().onPageFinished(webView(), loadedUrl());
		waitFor(() -> loadedUrl().equals(Utils.getInterceptUrl(main)));
		// Once paused the loader stops, so 1.5 s later the page URL is still the last one loaded.
		controller.pause();
		webView().loadUrl("http://www.example.org/next");
		Thread.sleep(1500);
		idle();
		assertEquals("http://www.example.org/next", loadedUrl());
	}
}
