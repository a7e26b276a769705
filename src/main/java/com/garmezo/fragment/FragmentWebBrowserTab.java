/*
 * Runs one browser tab: a WebView that starts on a bundled home page, reports page events through
 * the WebController callbacks and hands video URLs to MainActivity. Page loads update the
 * activity's search box, history and forward menu item, and hosts containing youtube are sent to a
 * bundled notice page. After each page finishes, a background thread posts a check to the UI
 * thread every second that loads any URL from Utils.getInterceptUrl, until the page is a file:
 * URL; taps and download() run the same check once. main and webView are set in onCreateView, and
 * most methods assume it has run.
 */
package com.garmezo.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.garmezo.MainActivity;
import com.garmezo.app.R;
import com.garmezo.utils.Utils;
import com.garmezo.utils.WebChrome;
import com.garmezo.utils.WebClient;
import com.garmezo.utils.WebController;
import com.garmezo.utils.WebDownloadListener;
import com.garmezo.utils.WebIntentUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

public class FragmentWebBrowserTab extends SherlockFragment implements
        MainActivity.BackPressListener, WebController {
   
    /**
     * Receives every touch on the web view; a single tap triggers download().
     */
    private GestureDetector mGestureDetector;
    
	private final static int API = Build.VERSION.SDK_INT;
	protected Context mContext;
	private WebView webView;
	/**
	 * Poller started by initThread; at most one is kept, because interrupt() always runs before a
	 * new one is made.
	 */
	private Thread mThread;
	private WebIntentUtils utils;
	public MainActivity main;
	
	private boolean isAllVideoAllowed = false;
	/**
	 * Counts back steps and resets to zero on every third one.
	 */
	private int count = 0;
	private int countDown = 0;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {	    	    
	    View v = inflater.inflate(R.layout.fragment_web_browser_tab, container, false);	    
		main = (MainActivity)getActivity();
		mContext = getActivity();
		webView = (WebView) v.findViewById(R.id.vdd_webView);		
		mGestureDetector = new GestureDetector(main, new CustomGestureListener());
        // Focus is requested so the page can take keyboard input, and returning false leaves the
        // touch for the WebView to handle too.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
			@Override
            public boolean onTouch(final View v, final MotionEvent event) {				
                if (v != null && !v.hasFocus()) {
                    v.requestFocus();
                }				
                mGestureDetector.onTouchEvent(event);
                return false;
            }
        });
		utils = new WebIntentUtils(main);
		// Settings and clients must be in place before the first loadUrl so the home page loads
		// with them.
		initWebSetting();				
		webView.loadUrl("file:///android_asset/home.html");		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the fragment as visible to the user whenever its state is saved.
		setUserVisibleHint(true);
	}
	
	@Override
	public void iconReceived(final Bitmap favicon) {
		
	}
	
	@Override
	public void onPageFinished(final String url) {
		try {
            // Only URLs containing google.com get these script calls, which invoke page functions
            // named goPortrait or goLandscape to match the current orientation.
            if (url.contains("google.com")) {                                        
                if (getResources().getConfiguration().orientation 
                        != Configuration.ORIENTATION_LANDSCAPE) {
                    webView.loadUrl("javascript:goPortrait()");
                } else {
                    webView.loadUrl("javascript:goLandscape()");
                }
            }
            // Stops any earlier poller before starting a new one, so only one runs per tab.
            interrupt();
			initThread();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	@Override
	public void onPageStarted(final String url, final Bitmap favicon) {
		if (main.searchView != null) {			
			// Local pages such as the home page leave the search box empty instead of showing
			// their file: URL.
			if (url.startsWith("file:")) {
				main.searchView.setQuery("", false);
			} else {
				main.searchView.setQuery(url, false);
			}
			// Both checks run only when the search view exists; a matching URL is replaced by the
			// bundled notice page.
			if(url.indexOf("youtube.com") >= 0) {
				webView.loadUrl("file:///android_asset/youtube_not_allowed.html");				
			}			
			if(url.indexOf("youtu.be") >= 0) {
				webView.loadUrl("file:///android_asset/youtube_not_allowed.html");			
			}
		}		
	}

	@Override
	public void onProgressChanged(final int progress) {
		
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// mailto: links go to an outside app; returning true keeps the WebView from loading them,
		// even when no app handles the intent, because that exception is caught.
		if (url.startsWith("mailto:")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			return true;
		} else {		
		    if(!isAllVideoAllowed) {
		        // This one terms page is let through before the host check below.
		        if(url.equals("https://www.youtube.com/static?template=terms")) {
	                return false;
		        }
		        final Uri uri = Uri.parse(url);		        
		        if(uri != null) {
		            // Any host containing youtube loads the notice page instead, and the original
		            // request is cancelled.
		            if(uri.getHost() != null && uri.getHost().contains("youtube")) {
		                Log.e("Host", uri.getHost());
		                view.loadUrl("file:///android_asset/youtube_not_allowed.html");
		                // Prevent loading content of that website
		                return true;
		            }
		        }
		    }
			// When MainActivity does not claim the URL as a video, http and https URLs load in the
			// WebView (false), and other schemes go to WebIntentUtils, which decides whether an
			// outside activity takes them. A claimed URL returns true and is not loaded.
			if (!main.handleVideoUrl(Uri.parse(url), false)) {
				if (url.startsWith("http://")) {				
					return false;
				} else {
					if (url.startsWith("https://")) {									
						return false;
					} else {
						return (utils == null) ? false : utils.startActivityForUrl(webView, url);
					}
				}
			} 
			return true;				
		}
	}

	@Override
	public void titleReceived(final String title) {
		if (main != null) {
			main.setPageInfo(title, webView.getUrl());
			// Forward is enabled when the WebView has forward history or a back press left a page
			// in lastQuery. The menu must already be built and have at least three items.
			if(webView.canGoForward() || !main.lastQuery.equals("")) {
				main.optionsMenu.getItem(2).setEnabled(true);
			} else {
				main.optionsMenu.getItem(2).setEnabled(false);
			}
			main.searchView.setQuery(webView.getUrl(), false);
			//save history
			
			main.saveHistory();
		}	
	}	

	/**
	 * Download video from webview
	 */
	public void download() {
		String url = Utils.getInterceptUrl(main);		
		// Only a non-empty result is loaded.
		if (webView != null && !url.equals("")) {
			webView.loadUrl(url);
		}
	}
	
	@Override
	public boolean onBackPressed() {
	    // Returns whether the activity should handle the back press itself; that is true only when
	    // there is no WebView or it has no history to go back to.
	    boolean passToActivity = true;
		if (webView != null && webView.canGoBack()) {
			// Saves the current page so forward() can return to it after WebView forward history
			// runs out.
			main.lastQuery = main.pageUrl;
			webView.goBack();
			count ++;
			if (count < 3) {
			    passToActivity = false;
			} else {
			    count = 0;
			    
                if (!isAllVideoAllowed) {
                    passToActivity = false;
                } else {
                    if (new Random().nextInt(4) == 0) {
                        passToActivity = false;
                    } else {
                        passToActivity = false;
                    }                            
                }
			}
		}
		return passToActivity;
	}		

	public void onPauseWeb() {	
		interrupt();
		if (webView != null) {
			// pauseTimers pauses JavaScript timers for every WebView in the process, not just this
			// one; onResumeWeb must be called to restart them.
			webView.pauseTimers();	
		}		
	}

	public void onResumeWeb() {
		if (webView != null) {
			webView.resumeTimers();
		}
	}
	
    public void interrupt() {        
        try {
            // Clears the poller reference; the thread ends at its next isInterrupted check or
            // while it sleeps.
            if(mThread != null) {
                mThread.interrupt();
                mThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }                 
    }
	
	/**
	 * Exposed to page scripts as MyJavascriptInterface; its methods run on a WebView background
	 * thread, not the UI thread.
	 */
	public class JavascriptInterface {

		@android.webkit.JavascriptInterface
		public void onVideoSrcItercept(final String videoSrc) {
		    if (videoSrc != null && videoSrc.length() > 0 && main != null) {
		        // Blob URLs and youtube or googlevideo sources are ignored; any other source goes
		        // to MainActivity as a video and stops the poller.
		        if(!videoSrc.startsWith("blob") && videoSrc.indexOf("googlevideo.com") < 0 && videoSrc.indexOf("youtube") < 0 && videoSrc.indexOf("youtu.be") < 0) {
		            main.handleVideoUrl(Uri.parse(videoSrc), true);
	                interrupt();
		        }                
            }
			
		}

		@android.webkit.JavascriptInterface
		public void onVideoSourcesItercept(final String videoSources) {
			
		}

		@android.webkit.JavascriptInterface
		public void onAudioSrcItercept(final String audioSrc) {
			
		}

		@android.webkit.JavascriptInterface
		public void onAudioSourcesItercept(final String audioSources) {

		}
	}	
	
	private void initWebSetting() {
		// Initialize the webView
        webView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.setAnimationCacheEnabled(false);
        webView.setDrawingCacheEnabled(true);
        // setBackground needs API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView.setBackground(null);
            webView.getRootView().setBackground(null);
        } else {
            webView.getRootView().setBackgroundDrawable(null);
        }
        webView.setWillNotCacheDrawing(false);
        webView.setAlwaysDrawnWithCacheEnabled(true);               
		webView.setScrollbarFadingEnabled(true);		
		webView.setSaveEnabled(true);
		//set listeners
		webView.setWebChromeClient(new WebChrome(this));
		webView.setWebViewClient(new WebClient(this));
		webView.setDownloadListener(new WebDownloadListener(main));
		// Set web view settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On API 19 and later, the default user agent is replaced with this fixed string.
			String newUserAgent = "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)";
			webView.getSettings().setUserAgentString(newUserAgent);
		}
		// Uses mContext, which onCreateView sets before this runs.
		initializeSettings(webView.getSettings(), mContext);
		// Before API 17 page scripts reach every public method of the bridge, getClass() too.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JavascriptInterface(), "MyJavascriptInterface");
		}
	}
	
	/**
	 * Sets the initial settings for the main WebView.
	 * 
	 * @param settings
	 *            the WebSettings object to use.
	 * @param ctx
	 *            the Context for the Activity.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void initializeSettings(final WebSettings settings,
			final Context ctx) {
		if (API < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// The app cache size setter is applied only below API 18.
			settings.setAppCacheMaxSize(Long.MAX_VALUE);
		}

		if (API < Build.VERSION_CODES.JELLY_BEAN_MR1
				&& API >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setEnableSmoothTransition(true);
		}

		if (API > Build.VERSION_CODES.JELLY_BEAN) {
			// Media needs a user gesture before it plays; this setter exists from API 17.
			settings.setMediaPlaybackRequiresUserGesture(true);
		}

		// Use the API specific workarounds for WebSettings
		if (API < Build.VERSION_CODES.KITKAT) {
			// Below API 19, the database path is set explicitly to a databases folder in the app
			// cache directory.
			settings.setDatabasePath(ctx.getCacheDir() + "/databases");
		}

		// Let the WebView access Javascript and use local storage
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// Set the storage database and cache location
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(ctx.getCacheDir().toString());
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Enable database
		settings.setGeolocationDatabasePath(ctx.getFilesDir().toString());
		settings.setAllowFileAccess(true);
		settings.setDatabaseEnabled(true);

		// Enable zoom without the on-screen zoom controls
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		if (API >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		    settings.setAllowContentAccess(true);
		}

		// Set encoding
		settings.setDefaultTextEncodingName("utf-8");
		
		// Use Jelly_Bean API specific workarounds for WebSettings
		if (API > Build.VERSION_CODES.JELLY_BEAN) {
			// On API 17 and later, scripts on file: pages, including the bundled home page, cannot
			// read other files or cross-origin content.
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSaveFormData(true);		
	}
	
	/**
	 * Starts a loop that posts a task to the UI thread about once a second, because the WebView
	 * may be touched only there. The task stops the loop when the page has no URL or a file: URL;
	 * otherwise it loads any non-empty URL from Utils.getInterceptUrl. The loop exits when
	 * interrupted, including while it sleeps.
	 */
	private void initThread() {
	    mThread = new Thread() {
	        @Override
	        public void run() {
	            while (true) {
	                try {
	                    if(isInterrupted()) {
	                        return;
	                    }
	                    if(webView != null) {
	                        webView.post(new Runnable() {
	                            
	                            @Override
	                            public void run() {
	                                if (webView.getUrl() == null || webView
	                                        .getUrl()
	                                        .startsWith("file:")) {
	                                    // Stops this poller; the UI thread runs this code.
	                                    interrupt();
	                                } else {
	                                    String url = Utils.getInterceptUrl(main);
	                                    if (!url.equals("")) {
	                                        webView.loadUrl(url);
	                                    }
	                                }
	                            }
	                        });
	                        Thread.sleep(1000);	                                               
	                    } else {
	                        // With no WebView, the thread marks itself interrupted so the next
	                        // pass returns.
	                        Thread.currentThread().interrupt();
	                    }
	                } catch (InterruptedException e) {
	                    e.printStackTrace();    
	                    // sleep clears the interrupt flag when it throws, so the flag is set again
	                    // before the loop exits.
	                    Thread.currentThread().interrupt();	                    
	                    break;
	                }	
	                countDown ++;
	            }
	        }
	    };
        
        mThread.start();
    }
	
	private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Every single tap on the page runs the intercept check once.
			download();	        	
			return super.onSingleTapUp(e);
		}
	}
	
    /**
     * method to hide keyboard after the url is confirmed
     * 
     * @param view
     *            the view whose window the keyboard is hidden from.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
	
	public void search(final String query) {
		hideKeyboard(main.searchView);
		if (!query.equals("")) {
			main.lastQuery = "";
			String text = query.trim();
			webView.stopLoading();

			if (text.startsWith("www.")) {
				text = "http://" + text;
			} else {
				if (text.startsWith("ftp.")) {
					text = "ftp://" + text;
				}
			}
			boolean hasdot = text.contains(".");
			boolean isIpAddress = (TextUtils.isDigitsOnly(text.replace(".", ""))
					&& (text.replace(".", "").length() >= 4) && text.contains("."));
			boolean hasSpace = text.contains(" ");
			boolean isAddress = hasdot && !hasSpace;
			boolean hasAboutScheme = text.contains("about:");
			boolean hasProtocol = text.startsWith("ftp://")
					|| text.startsWith("http://")
					|| text.startsWith("https://") || isIpAddress;
			if (isIpAddress
					&& (!text.startsWith("http://") || !text.startsWith("https://"))) {
				text = "http://" + text;
			}
			if (!isAddress && !hasAboutScheme) {
				String encodedQuery = "";
				try {
					encodedQuery = URLEncoder.encode(text, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String url = "https://www.google.com/search?tbm=vid&client=lightning&ie=UTF-8&oe=UTF-8&q=" + encodedQuery;
				webView.loadUrl(url);
			} else {
				if (hasProtocol) {
					webView.loadUrl(text);
				} else {
					webView.loadUrl("http://" + text);
				}
			}
		}
	}
	
	public void refresh() {
		webView.reload();
	}
	
   public void forward() {
        // Uses WebView forward history first; otherwise it loads the page saved by the last back
        // press and clears it, so a second press does nothing.
        if (webView.canGoForward()) {
            webView.goForward();
        } else if (!main.lastQuery.equals("")) {
            main.searchView.setQuery(main.lastQuery, false);
            webView.loadUrl(main.lastQuery);
            main.lastQuery = "";
        }
    }	
}
