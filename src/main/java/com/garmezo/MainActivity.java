/*
 * Runs a browser screen whose side drawer lists the files in the external download folder, and
 * downloads media links that the browser passes in. handleVideoUrl picks a file extension from the
 * link and asks for a file name in a dialog. On confirmation it starts a DownloadTask, registers
 * it in downloadTasks under that name, and puts a new row at the top of both videoList and the
 * adapter. The task writes the stream to disk and publishes byte counts, which onProgressUpdate
 * applies to the row with the same file name. The row's popup menu reaches the same task by that
 * name to pause, resume or cancel it. The static activeDownloads and downloadTasks maps, and the
 * pair of videoList (every file) and adapter.items (the filtered rows), are the state these paths
 * share.
 */
package com.garmezo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.welcome.AppnextWelcome;
import com.garmezo.adapter.DownloadsAdapter;
import com.garmezo.app.R;
import com.garmezo.database.DatabaseHelper;
import com.garmezo.model.DownloadItem;
import com.garmezo.model.HistoryItem;
import com.garmezo.fragment.FragmentWebBrowserTab;
import com.garmezo.utils.ImageLoader;
import com.garmezo.utils.NetworkUtils;
import com.garmezo.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainActivity extends SherlockFragmentActivity {

	/**
	 * Set to the browser fragment in onCreate. onBackPressed asks it first and runs the default
	 * back action only when it is null or returns true.
	 */
	public static BackPressListener backPressListener;
	public SearchView searchView;
	public ListView videoListView;
	public ImageLoader imageLoader;
	public Menu optionsMenu;
	public String pageTitle = "";
	public String pageUrl = "";
	/**
	 * Used by handleVideoUrl only when no known extension is found in the URL and alwaysDownload
	 * is set.
	 */
	private String defaultExtension = ".mp4";
	private AlertDialog downloadDialog;
	/**
	 * Holds URLs that have just been offered for download, keyed by URL, so the same link does not
	 * open a second dialog. It is synchronized because background threads remove entries 5 seconds
	 * after a dialog button is pressed.
	 */
	public static Map<String, HistoryItem> activeDownloads = Collections.synchronizedMap(new HashMap<String, HistoryItem>());
	/**
	 * Maps each running DownloadTask to the file name chosen in the dialog. Its size limits how
	 * many downloads can start and raises the redraw threshold in onProgressUpdate. Entries leave
	 * when a download completes or is cancelled.
	 */
	public static LinkedHashMap<String, Object> downloadTasks = new LinkedHashMap<String, Object>();
	private CharSequence activityTitle;
	private CharSequence drawerTitle;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private RelativeLayout drawerContent;
	private FragmentWebBrowserTab browserFragment;
	/**
	 * Full list of DownloadItem rows, newest first. The adapter gets a clone, so filtering can
	 * replace adapter.items while this list stays complete. New downloads are added at index 0 of
	 * both lists.
	 */
	ArrayList videoList;
	EditText searchInput;
	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted here run
	 * on that thread.
	 */
	Handler uiHandler = new Handler();
	Appnext appnextSdk;
	AppnextWelcome welcomeAd;
	public String lastQuery = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pageTitle = this.getResources().getString(R.string.app_name);
		
		videoListView = (ListView) findViewById(R.id.lvList);
		// onCreate runs on the main thread, so runOnUiThread runs this Runnable at once, before
		// the rest of onCreate.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				String path = Environment.getExternalStorageDirectory().toString()+"/"+Utils.getDownloadFolderName(MainActivity.this);
				File directory = new File(path);
				// Create the download directory if it doesn't already exist
				if (!directory.exists()) {
					directory.mkdir();
				}
				// Fills the duration cache for every regular file first, so building the adapter
				// below can reuse the cached values.
				File[] files = directory.listFiles();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isFile()) {
						String url = file.getPath();
						String summary = null;
						// Fills DownloadsAdapter.durationCache, keyed by file path.
						if (DownloadsAdapter.durationCache.containsKey(url)) {
							summary = DownloadsAdapter.durationCache.get(url);
						} else {
							summary = Utils.getDuration(url);
							DownloadsAdapter.durationCache.put(url, summary);
						}
					}
				}
				try {
					// This call also runs at once. It builds the newest-first list and hands the
					// adapter a copy, keeping videoList as the unfiltered source for the search
					// box.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							String path = Environment.getExternalStorageDirectory().toString()+"/"+Utils.getDownloadFolderName(MainActivity.this);
							videoList = loadVideoFiles(path);
							DownloadsAdapter videoAdapter = new DownloadsAdapter(MainActivity.this, MainActivity.this, (ArrayList)videoList.clone());
							videoListView.setAdapter(videoAdapter);
						}
					});
					// Tapping a row opens its popup menu, built from the row at that position in
					// the shown, possibly filtered, list.
					videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public final void onItemClick(AdapterView<?> parent,final View view,int position, long id) {
							showVideoMenu(view, position);
						}});
				} catch (Exception e) {}
			}});
		
		boolean ckinternet = NetworkUtils.isNetworkAvailable(MainActivity.this);
		// Without a network only a toast is shown and StartupTask is not started.
		if (!ckinternet) {
			Toast.makeText(MainActivity.this, "No Internet  Available\n Please check your Internet", Toast.LENGTH_SHORT).show();
		} else {
			String oldVersion = Utils.getSavedVersion(this);
			if (oldVersion.equals("")) {
				new StartupTask(MainActivity.this).execute();
			}
		}

		// Both titles start as the activity title. setTitle later changes only activityTitle,
		// which onDrawerClosed restores.
		activityTitle = drawerTitle = getTitle();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerContent = (RelativeLayout) findViewById(R.id.left_drawer);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		/** Drawer listener that updates the action bar title and menu */
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close){
			@Override
			public final void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(activityTitle);
				invalidateOptionsMenu();
			}

			@Override
			public final void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(drawerTitle);
				invalidateOptionsMenu();
				((DownloadsAdapter)videoListView.getAdapter()).notifyDataSetChanged();
				searchInput.requestFocus();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);

		// A fresh fragment is created only on first launch. After recreation the fragment manager
		// has restored the old one.
		if (savedInstanceState == null) {
			browserFragment = new FragmentWebBrowserTab();
			setTitle("Download Video");
			drawerLayout.closeDrawer(drawerContent);
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.content_frame,
					browserFragment
					).commit();
			drawerLayout.openDrawer(drawerContent);
		} else {
			browserFragment = (FragmentWebBrowserTab) getSupportFragmentManager().findFragmentById(R.id.content_frame);
		}
		drawerLayout.closeDrawer(drawerContent);
		// The fragment either was just created or was restored by the fragment manager, so back
		// presses reach the fragment that is showing.
		backPressListener = browserFragment;
		imageLoader=new ImageLoader(MainActivity.this);
		searchInput = (EditText) this.findViewById(R.id.etSearch);
		searchInput.setHint(this.getResources().getString(R.string.search_hint));
		searchInput.addTextChangedListener(new TextWatcher(){

			@Override
			public final void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public final void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty or whitespace-only query shows the full list again.
				String str = searchInput.getText().toString().trim();
				if(str.equals("")) {
					DownloadsAdapter adapter = ((DownloadsAdapter)videoListView.getAdapter());
					adapter.clear();
					adapter.items.addAll(videoList);
					adapter.notifyDataSetChanged();
					return;
				}
				// Case-insensitive substring match on the file name over the full videoList. For
				// example "cat" matches "MyCat.mp4". The matches replace the adapter's rows.
				ArrayList<DownloadItem> newList = new ArrayList<DownloadItem>();
				for (int i = 0; i < videoList.size(); i++) {
					DownloadItem item = (DownloadItem)videoList.get(i);
					if (item.fileName.toLowerCase().contains(str.toLowerCase())) {
						newList.add(item);
					}
				}
				DownloadsAdapter adapter = ((DownloadsAdapter)videoListView.getAdapter());
				adapter.clear();
				adapter.items.addAll(newList);
				adapter.notifyDataSetChanged();
			}

			@Override
			public final void afterTextChanged(Editable s) {
			}});
		appnextSdk = new Appnext(MainActivity.this);
		appnextSdk.setAppID("YOUR_APPNEXT_APP_ID");
		welcomeAd = new AppnextWelcome(MainActivity.this, "YOUR_APPNEXT_WELCOME_ID");
		welcomeAd.load();
	}

	public final void showVideoMenu(final View view,final int position) {
		PopupMenu popup = new PopupMenu(MainActivity.this, view);
		// Reads from adapter.items, the filtered rows, so the position matches the row that was
		// tapped even while a search is active.
		final DownloadItem item = (DownloadItem)((DownloadsAdapter)videoListView.getAdapter()).items.get(position);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public final boolean onMenuItemClick(MenuItem aItem) {
				switch (aItem.getItemId()) {
				case 3:// Pause/resume
					// The task is found by file name. Its paused flag is polled by the download
					// loop, which idles in 500 ms sleeps while the flag is set. Clearing summary
					// on resume lets the next progress update write the row text again.
					DownloadTask task = (DownloadTask)downloadTasks.get(item.fileName);
					if (item.paused) {
						task.paused = false;
						item.paused = false;
						item.summary = "";
					} else {
						task.paused = true;
						item.paused = true;
						item.summary = "Pause";
					}
					((DownloadsAdapter)videoListView.getAdapter()).notifyDataSetChanged();
					break;
				case 4:
					final DownloadsAdapter adapter = (DownloadsAdapter)videoListView.getAdapter();
					// Cancel acts only on rows still downloading. The Runnable below is handed to
					// ConfirmDialog together with the no and yes labels.
					if(item.loading) {
						final Runnable runnable = new Runnable() {

							@Override
							public void run() {
								// Does nothing if the task has already finished and left
								// downloadTasks. The row leaves the shown and the full list.
								DownloadTask task = (DownloadTask)downloadTasks.get(item.fileName);
								if(task != null) {
									// cancel(true) interrupts the worker thread. An interrupt
									// during one of the loop's sleeps throws, so done stays false
									// and no final progress is published. The partly written file
									// is then deleted.
									task.cancel(true);
									downloadTasks.remove(item.fileName);
									File video = new File(item.url);
									video.delete();
									adapter.items.remove(item);
									videoList.remove(item);
									adapter.notifyDataSetChanged();
								}
							}
						};
						ConfirmDialog.show(MainActivity.this, getString(R.string.cancel_downloading_dialog_title), getString(R.string.cancel_downloading_dialog_text), getString(R.string.no), getString(R.string.yes), runnable);

					}
					break;
				case 1: {
					// Play
					File video = new File(item.url);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(video),"video/*");
					startActivity(intent);
					break;
				}
				case 2: {
					// Delete
					final Runnable runnable = new Runnable() {

						@Override
						public void run() {
							DownloadsAdapter adapter = (DownloadsAdapter)videoListView.getAdapter();
							File video = new File(item.url);
							video.delete();
							// The row leaves the shown and the full list.
							adapter.items.remove(item);
							videoList.remove(item);
							adapter.notifyDataSetChanged();
						}
					};
					ConfirmDialog.show(MainActivity.this, getString(R.string.delete_dialog_title), getString(R.string.delete_dialog_text), getString(R.string.no), getString(R.string.yes), runnable);
				break;
				}
				}
				return true;
			}
		});
		android.view.Menu menuHolder = popup.getMenu();
		// Items 1 (play) and 2 (delete) are always present. Items 3 (pause or resume) and 4
		// (cancel) are added only while the item is loading, and the ids select the cases in the
		// listener above.
		menuHolder.add(0, 1, 0, R.string.play);
		menuHolder.add(0, 2, 0, R.string.delete_video);

		if(item.loading) {
			// The label offers the opposite of the paused state.
			if(!item.paused) {
				menuHolder.add(0, 3, 0, R.string.pause);
			} else {
				menuHolder.add(0, 3, 0, R.string.resume);
			}
			menuHolder.add(0, 4, 0, R.string.cancel_download);
		}
		popup.show();
	}

	/**
	 * Builds one DownloadItem, with name, path and byte length, for each regular file in the
	 * folder, skipping subdirectories. mkdir creates only the last directory level if the folder
	 * is missing.
	 */
	public final ArrayList loadVideoFiles(String path) {
		ArrayList<DownloadItem> videoFiles = new ArrayList<DownloadItem>();
		File directory = new File(path);
		// Create the download directory if it doesn't already exist
		if (!directory.exists()) {
			directory.mkdir();
		}
		File[] files = directory.listFiles();
		// Newest files first
		Arrays.sort(files, new Comparator<File>() {
			public final int compare(File f1, File f2) {
				// Comparing f2 with f1 reverses the order. For example, a file modified at 2000 ms
				// sorts before one modified at 1000 ms.
				return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			} });
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isFile()) {
				String name = file.getName();
				String url = file.getPath();
				long size = file.length();
				DownloadItem downloadItem = new DownloadItem(name, url, size);
				videoFiles.add(downloadItem);
			}
		}
		return videoFiles;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		optionsMenu = menu;
		com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.action_search); 
		searchView = (SearchView) item.getActionView();
		// Typing in the action bar search field does nothing. Submitting a query passes it to the
		// browser fragment's search.
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {

				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				if (browserFragment != null) {
					browserFragment.search(query);
				}
				return true;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem aItem) {
		switch (aItem.getItemId()) {

		// The home button toggles the drawer open or closed.
		case android.R.id.home:
			if (drawerLayout.isDrawerOpen(drawerContent))
				drawerLayout.closeDrawer(drawerContent);
			else
				drawerLayout.openDrawer(drawerContent);
			break;
		case R.id.mnuRefresh:
			browserFragment.refresh();
			break;
		case R.id.mnuForward:
			browserFragment.forward();
			break;
		case R.id.mnuAddToBookmarks: {
			Intent i = new Intent(MainActivity.this,
					AddToBookmarksActivity.class);
			
			// Passes the page title and URL last recorded by setPageInfo.
			i.putExtra("label", pageTitle);
			i.putExtra("address", pageUrl);
			startActivityForResult(i, 1);
			break;
		}
		case R.id.mnuBooksmarks: {
			Intent i = new Intent(MainActivity.this,
					BookmarksActivity.class);
			// Bookmarks and history share request code 2, so an address returned by either one is
			// loaded by onActivityResult.
			startActivityForResult(i, 2);
			break;
		}
		case R.id.mnuHistory: {
			Intent i = new Intent(MainActivity.this,
					HistoryActivity.class);
			startActivityForResult(i, 2);
			break;
		}
		case R.id.mnuRate: {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent iPlayStore = new Intent(Intent.ACTION_VIEW, uri);
			// A market: URI with no handler raises ActivityNotFoundException, which is only
			// logged.
			try {
				startActivity(iPlayStore);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Log.e("MainActivity.onOptionsItemSelected", e.toString());
			}
			break;
		}
		case R.id.mnuSharePage: {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/html");
			String appLink = getResources().getString(R.string.extra_text_share);
			// Replaces the %package% token in the share text resource with this app's package
			// name, then parses the text as HTML.
			appLink = appLink.replace("%package%", getPackageName());
			sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(appLink));
			startActivity(Intent.createChooser(sharingIntent, "Share using"));
			break;
		}
		case R.id.mnuSettings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;

		case R.id.mnuHelp: {
			startActivity(new Intent(this, HelpActivity.class));
			break;
		}
		case R.id.mnuExit: {
			// Exit asks for confirmation and passes finish() as the Runnable.
			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					finish();
				}
			};
			ConfirmDialog.show(this, getString(R.string.exit_dialog_title), getString(R.string.exit_dialog_text), getString(R.string.no), getString(R.string.yes), runnable);
			break;
		}
		default:
			return super.onOptionsItemSelected(aItem);
		}
		// Handled items return true. Unhandled ones return from the default branch through super.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 (add bookmark) only shows a toast on RESULT_OK. Request 2 reads the "address"
		// extra and loads it in the browser.
		if (requestCode == 1) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				String bookmarkissucessfullyadded = this.getResources().getString(R.string.bookmarkissucessfullyadded);
				Toast.makeText(MainActivity.this, bookmarkissucessfullyadded,
						Toast.LENGTH_SHORT).show();
			}
		}
		if (requestCode == 2) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("address");
				
				browserFragment.search(result);
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored so that onDrawerClosed can restore this title after the drawer has shown
		// drawerTitle.
		activityTitle = title;
		getSupportActionBar().setTitle(activityTitle);
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the activity state is restored, so the drawer indicator matches whether the
		// drawer is open.
		drawerToggle.syncState();
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	};

	@Override
	public void onPause() {
		super.onPause();
		// Forwards the pause and resume lifecycle to the fragment's web view handling. The null
		// checks cover the case where no fragment was found.
		if (browserFragment != null) {
			browserFragment.onPauseWeb();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (browserFragment != null) {
			browserFragment.onResumeWeb();
		}
	}

	/**
	 * Downloads params[0] into the download folder under the name params[1], on the executor's
	 * worker thread, publishing cumulative byte counts. lastProgress is the count at the last row
	 * redraw. paused is set from the popup menu. totalBytes is the server's content length, which
	 * is -1 when unknown until the end. fileName links the task to its row.
	 */
	public final class DownloadTask extends AsyncTask<String, Integer, String>{

		int lastProgress = 0;
		boolean paused = false;
		int totalBytes;
		String fileName;
		private String downloadFile(String... aStrings) {
			// Set once the whole file is written; only then is the row shown as complete.
			boolean done = false;
			try{

				// The content length comes from this connection, while the bytes are read from a
				// second connection opened by url.openStream() below.
				URL url=new URL(aStrings[0]);
				URLConnection urlconn=url.openConnection();
				urlconn.setRequestProperty("http.useragent", "Opera/5.4.2 (J2ME/MIDP; Opera Mini/5.3/4.1; EN-US; U; ssr)");
				urlconn.addRequestProperty("http.useragent", "Opera/5.4.2 (J2ME/MIDP; Opera Mini/5.3/4.1; EN-US; U; ssr)");
				urlconn.connect();
				totalBytes = urlconn.getContentLength();
				//download 

				BufferedInputStream bis = new BufferedInputStream(url.openStream());

				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				File sdPath = Environment.getExternalStorageDirectory();
				File videosFolder = new File(sdPath + File.separator+Utils.getDownloadFolderName(MainActivity.this));
				// mkdirs creates the folder and any missing parents. FileOutputStream then
				// truncates any existing file of the same name.
				videosFolder.mkdirs();
				fileName = aStrings[1];
				FileOutputStream fos = new FileOutputStream(Environment.getExternalStorageDirectory() +
						File.separator+Utils.getDownloadFolderName(MainActivity.this)+File.separator+fileName );
				int downloaded = 0;

				while(true){
					// While paused, nothing is read or written. The loop checks the flag every 500
					// ms.
					if (paused) {
						Thread.sleep(500);
						continue;
					}
					// On API 20 and later, each read of at most 1024 bytes waits 100 ms first, so
					// such a download runs at no more than about 10 KiB per second.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
						Thread.sleep(100);
					}
					// read the stream until it ends
					bufferLength = bis.read(buffer);
					if (bufferLength == -1) {
						break;
					}
					downloaded += bufferLength;
					// Publishes after every chunk. onProgressUpdate decides which of these updates
					// redraw the row.
					this.publishProgress(downloaded);
					fos.write(buffer, 0, bufferLength);
				}
				fos.flush();

				fos.close();

				bis.close();
				// A server that sends no length leaves totalBytes at -1; the bytes read stand in.
				if (totalBytes < 0) {
					totalBytes = downloaded;
				}
				done = true;

				// Asks the media scanner to index the finished file so other apps can see it.
				MediaScannerConnection.scanFile(MainActivity.this, new String[] {videosFolder + File.separator + fileName}, null, null);

			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// Publishes the final totalBytes once, and only when the whole file was written
				// and a row with this file name is among the shown rows. That value meets the
				// aValues[0] == totalBytes case in onProgressUpdate.
				DownloadsAdapter adapter = ((DownloadsAdapter)videoListView.getAdapter());
				for (int i = 0; i < adapter.items.size(); i ++) {
					DownloadItem item = (DownloadItem)adapter.items.get(i);
					if (done && item.fileName.equals(fileName)) {
						this.publishProgress(totalBytes);
						break;
					}
				}
			}

			// The result is unused, and onPostExecute adds nothing.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected final void onPostExecute(final String aResponse) {
			super.onPostExecute(aResponse);

		}

		@Override
		protected String doInBackground(String...aUrl) {
			return downloadFile(aUrl);
		}

		@Override
		protected void onProgressUpdate(Integer... aValues) {
			super.onProgressUpdate(aValues);
			// Posted to the main-thread handler, so the row update runs after the current message.
			// It looks up the row by file name at that time.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (videoListView == null) {
							return;
						}
						DownloadsAdapter adapter = ((DownloadsAdapter)videoListView.getAdapter());
						for (int i = 0; i < adapter.items.size(); i ++) {
							DownloadItem item = (DownloadItem)adapter.items.get(i);
							// A row is redrawn only once the download has grown by more than 500
							// KiB (512000 bytes) since the last redraw, or 5000 KiB with three or
							// more tasks, and its size is known, or has reached totalBytes. For
							// example, a 2 MiB file with one task is redrawn at about 0.5, 1, 1.5
							// and 2 MiB, then on completion.
							int minimalProgress = 500 * 1024;
							int progressDelta = aValues[0] - lastProgress;
							if (downloadTasks.size() >= 3) {
								minimalProgress = 5000 * 1024;
							}
							if (item.fileName.equals(fileName) && (totalBytes > 0 && progressDelta > minimalProgress || aValues[0] == totalBytes)) {
								// Below the total the row shows done and total with a percentage.
								// For example, 1048576 of 2097152 bytes gives 50%. At the total
								// the row shows the final size and drops its cached duration so it
								// is computed again. It also stops loading and leaves
								// downloadTasks, which frees a download slot.
								if (aValues[0] < totalBytes) {
									item.summary = Utils.formatSize(aValues[0]) + "/" + Utils.formatSize(totalBytes) + " ("+((int)(((float)(aValues[0])/totalBytes) * 100)+"%)"); 
									item.loading = true;
								} else {
									item.summary = Utils.formatSize(totalBytes);
									DownloadsAdapter.durationCache.remove(item.url);
									item.loading = false;
									downloadTasks.remove(fileName);
								}
								adapter.items.set(i, item);
								adapter.notifyDataSetChanged();
								// Updated only on a redraw, so the delta grows until it passes the
								// threshold.
								lastProgress = aValues[0];
								break;
							
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("MainActivity", e.toString());
					}
				}
			});
		}

	}

	/**
	 * Called with the current page. These values feed bookmarks, saveHistory and the default
	 * download name.
	 */
	public final void setPageInfo(String aTitle, String aUrl) {
		pageTitle = aTitle;
		pageUrl = aUrl;
	}

	public final boolean handleVideoUrl(Uri aUrl, boolean alwaysDownload) {
		boolean result = false;
		if (aUrl == null) {
			return false;
		}
		String url = aUrl.toString();
		if (url == null || url.length() < 10) {
			return false;
		}
		String ext = null;

		// The checks run in this order and the first match fixes the extension, which must follow a
		// dot and end a word (".m3u8" is not ".m3u"). Only when none match and alwaysDownload is
		// set does the URL fall back to defaultExtension (".mp4").
		if( aUrl.toString().matches(".*\\.3gp\\b.*"))
			ext = ".3gp";
		else if( aUrl.toString().matches(".*\\.mp4\\b.*"))
			ext = ".mp4";
		else if( aUrl.toString().matches(".*\\.avi\\b.*"))
			ext = ".avi";
		else if( aUrl.toString().matches(".*\\.mp3\\b.*"))
			ext = ".mp3";
		else if( aUrl.toString().matches(".*\\.wmv\\b.*"))
			ext = ".wmv";
		else if( aUrl.toString().matches(".*\\.wma\\b.*"))
			ext = ".wma";
		else if( aUrl.toString().matches(".*\\.mpg\\b.*"))
			ext = ".mpg";
		else if( aUrl.toString().matches(".*\\.flv\\b.*"))
			ext = ".flv";
		else if( aUrl.toString().matches(".*\\.mkv\\b.*"))
			ext = ".mkv";
		else if( aUrl.toString().matches(".*\\.swf\\b.*"))
			ext = ".swf";

		else if( aUrl.toString().matches(".*\\.f4v\\b.*"))
			ext = ".f4v";

		else if( aUrl.toString().matches(".*\\.m2ts\\b.*"))
			ext = ".m2ts";
		else if( aUrl.toString().matches(".*\\.m3u\\b.*"))
			ext = ".m3u";
		else if( aUrl.toString().matches(".*\\.m3u8\\b.*"))
			ext = ".m3u8";
		else if( aUrl.toString().matches(".*\\.m4v\\b.*"))
			ext = ".m4v";
		else if( aUrl.toString().matches(".*\\.mpeg\\b.*"))
			ext = ".mpeg";
		else if( aUrl.toString().matches(".*\\.mts\\b.*"))
			ext = ".mts";
		else if( aUrl.toString().matches(".*\\.ogg\\b.*"))
			ext = ".ogg";
		else if( aUrl.toString().matches(".*\\.ogm\\b.*"))
			ext = ".ogm";
		else if( aUrl.toString().matches(".*\\.rmvb\\b.*"))
			ext = ".rmvb";
		else if( aUrl.toString().matches(".*\\.vob\\b.*"))
			ext = ".vob";
		else if( aUrl.toString().matches(".*\\.VOB\\b.*"))
			ext = ".VOB";
		else if( aUrl.toString().matches(".*\\.webm\\b.*"))
			ext = ".webm";
		else if (alwaysDownload)
			ext = defaultExtension;
		else
			return false;

		// check duplicate links
		if (activeDownloads.containsKey(url)) {
			// A URL still in activeDownloads returns true without a second dialog.
			return true;
		}

		long downloadTime = System.currentTimeMillis();
		// Both names below are derived from the same HistoryItem. The second one, rebuilt from its
		// title, timestamp and extension fields, is what the dialog offers.
		String fileName = "Video_" + downloadTime + ext;
		final HistoryItem item = new HistoryItem(pageTitle,
				fileName, url, ext, System.currentTimeMillis());
		result = true;
		// Registered before the network check, so repeat calls for the same link are blocked while
		// the dialog is pending.
		activeDownloads.put(url, item);
		fileName = item.title + item.timestamp
				+ item.extension;
		// filter wrong chars
		String validFileName = fileName.replaceAll("[\\/:*?\"<>|]", "");

		synchronized (MainActivity.this) {

			
			boolean ckinternet = NetworkUtils.isNetworkAvailable(MainActivity.this);
			if (!ckinternet) {
				
				
				Toast.makeText(MainActivity.this, "No Internet  Available\n Please check your Internet", Toast.LENGTH_SHORT).show();
				// Nothing is offered, so the link is released at once.
				activeDownloads.remove(url);

			} else {
				if ((downloadDialog != null) && downloadDialog.isShowing()) {
					downloadDialog.dismiss();
				}
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						MainActivity.this);

				LayoutInflater li = LayoutInflater.from(MainActivity.this);
				View promptsView = li.inflate(
						R.layout.download_dialog, null);

				final EditText text = (EditText) promptsView
						.findViewById(R.id.etFileName);
				// Pre-filled but editable. The trimmed text becomes the file name, the
				// downloadTasks key and the row name.
				text.setText(validFileName);
				alertDialog.setView(promptsView);

				// set dialog message
				alertDialog
				.setTitle("Download Video As:")
				.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						appnextSdk.showBubble();
						String fileName = text.getText().toString().trim();
						// With two tasks already registered, the new download is refused with a
						// toast. The URL is still released after 5 seconds.
						if (downloadTasks.size() == 2) {
							String onlydownload2video = MainActivity.this
									.getResources().getString(
											R.string.onlydownload2video);
							Toast.makeText(MainActivity.this,
									onlydownload2video, Toast.LENGTH_SHORT)
									.show();
							new Thread(new Runnable() {

								public void run() {
									try {

										Thread.sleep(5 * 1000);
										activeDownloads
										.remove(url);

									} catch (InterruptedException e) {
										e.printStackTrace();
									}

								}
							}).start();
						} else {
							// start downloading
							DownloadTask downloadTask = new DownloadTask();
							// A name already present in the map replaces the earlier task under
							// that key.
							downloadTasks.put(fileName, downloadTask);
							String[] params = {url, fileName};
							// From Honeycomb on, the thread pool executor lets downloads run in
							// parallel instead of one after another.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
							else
								downloadTask.execute(params);
							// Keeps the URL blocked for 5 seconds, then frees it so the same link
							// can be offered again.
							new Thread(new Runnable() {

								public void run() {
									try {

										Thread.sleep(5 * 1000);
										activeDownloads
										.remove(url);

									} catch (InterruptedException e) {
										e.printStackTrace();
									}

								}
							}).start();
							String path = Environment.getExternalStorageDirectory().toString()+"/"+Utils.getDownloadFolderName(MainActivity.this)+"/"+fileName;
							// Put at index 0 of both the shown rows and videoList, keeping the
							// newest-first order used by loadVideoFiles.
							DownloadItem downloadItem = new DownloadItem(fileName, path);
							
							((DownloadsAdapter)videoListView.getAdapter()).items.add(0, downloadItem);
							videoList.add(0, downloadItem);
							Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.help), Toast.LENGTH_SHORT).show();

						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						// Cancelling also frees the URL after 5 seconds.
						new Thread(new Runnable() {

							public void run() {
								
								
								try {

									Thread.sleep(5 * 1000);
									
									activeDownloads
									.remove(url);

								} catch (InterruptedException e) {
									e.printStackTrace();
								}

							}
						}).start();

						
					}
				});

				// create alert dialog
				downloadDialog = alertDialog.create();

				// show it
				downloadDialog.show();

			}
		}

		return result;
	}

	/**
	 * Implemented by the browser fragment. Returning true lets the activity carry out its default
	 * back action.
	 */
	public interface BackPressListener {

		boolean onBackPressed();
	}

	/**
	 * Inserts the current page title and URL, with the local time in MM/dd/yyyy HH:mm:ss form,
	 * into the history table. The database helper is opened and closed around the insert.
	 */
	public final void saveHistory() {
		DatabaseHelper helper = new DatabaseHelper(MainActivity.this);
		helper.open();
		SimpleDateFormat sdf = new  SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );
		Calendar cal=Calendar.getInstance();
		String dateTime =sdf.format(cal.getTime());
		helper.insertHistory(pageTitle, pageUrl, dateTime);
		helper.close();
	}

	@Override
	public void onBackPressed() {
		// The default back action runs when no listener is set or the listener returns true.
		if (backPressListener == null || backPressListener.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
