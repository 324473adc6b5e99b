/*
 * Shows marketing HTML in a WebView and turns its csmarketing: links into app actions such as
 * opening URLs or stores, rating, purchasing and playing videos. Navigation passes through the
 * private WebViewClient. csmarketing: URLs go to handleCustomURL, other URLs go to the Delegate,
 * and page start, finish and error events are reported both to the Delegate and through
 * NotificationCenter. Java reads page data by loading a javascript: URL whose result comes back
 * through the CSBridge object while a background thread blocks for it, so every such read must run
 * off the main thread. After a page finishes, an autoplay video named in csmarketingdata is
 * chosen, cached and wrapped in an AdVideoPlayer, which reports clicks, cancels and completion
 * back here. currentURL, kept by loadUrl, loadData and navigation, is the base against which
 * relative links and video sources are resolved.
 */
package com.welronix.sauron.concreteads;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.URLCache;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Reachability;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Displays marketing messages in a WebView. Pages talk to Java through the CSBridge JavaScript interface, trigger actions
 * with csmarketing: links, and can describe videos in csmarketingdata that are played with an AdVideoPlayer.
 */
public class MarketingWebView extends WebView implements AdVideoPlayer.Delegate {
	/**
	 * Notification names posted through the default NotificationCenter with this view as the
	 * sender; the fail and link-clicked notifications carry a user-info map keyed by the constants
	 * below.
	 */
	public static final String WEB_VIEW_DID_START_LOAD_NOTIFICATION = "CSMarketingWebViewDidStartLoad";
	public static final String WEB_VIEW_DID_FINISH_LOAD_NOTIFICATION = "CSMarketingWebViewDidFinishLoad";
	public static final String WEB_VIEW_DID_FAIL_LOAD_NOTIFICATION = "CSMarketingWebViewDidFailLoad";
	public static final String WEB_VIEW_LINK_CLICKED_NOTIFICATION = "CSMarketingWebViewLinkClicked";
	
	public static final String CLICK_ACTION_KEY = "action";
	public static final String CLICK_URL_KEY = "url";
	public static final String ERROR_CODE_KEY = "errorCode";
	public static final String ERROR_DESCRIPTION_KEY = "description";
	public static final String FAILING_URL_KEY = "failingURL";
    private static final String MARKETING_ACTION_SCHEME = "csmarketing";
    

	/**
	 * Host callbacks. webViewShouldStartLoadOfURL returning true lets the WebView load the link
	 * itself. The two open-URL hooks can veto internal and external link actions.
	 * webViewDidReceiveCloseAction fires for both the close action and the back key.
	 */
	public interface Delegate {
	    boolean webViewShouldStartLoadOfURL(MarketingWebView webView, String url);
	    boolean webViewShouldOpenInternalURL(MarketingWebView webView, String url);
	    boolean webViewShouldOpenExternalURL(MarketingWebView webView, String url);
	    void webViewDidFinishLoad(MarketingWebView webView);
	    void webViewDidStartLoad(MarketingWebView webView);
	    void webViewDidFailLoadWithError(MarketingWebView webView, int errorCode, String description, String failingUrl);
	    void webViewDidReceiveCloseAction(MarketingWebView webView);
	}
	
    public static interface AppActionDelegate {
        public void userClickedOnCustomAction(MarketingWebView view, Map<String, String>action);
    }
    
    private Delegate delegate;
    /**
     * Static, so one handler receives appaction links from every MarketingWebView instance.
     */
    private static AppActionDelegate appActionDelegate;
	
	private AdVideoPlayer currentPlayer;
	/**
	 * Base URL for resolving relative links and video sources; only http: and https: URLs are
	 * stored here, so injected javascript: URLs never replace it.
	 */
	private String currentURL;
	private String onVideoClick;
	private Map<String, String> properties;
	/**
	 * loading is true from onPageStarted until the page, and any autoplay video, has finished or
	 * failed.
	 */
	private boolean audioInterrupted, loading;
	private String autoplayVideo;
	/**
	 * Full-screen playback is the default. When it is false the player gets an explicit size, and
	 * it is stopped when this view detaches.
	 */
	private boolean playsVideosFullScreen = true;

	public void setDelegate(Delegate delegate) { this.delegate = delegate; }	
	public Delegate getDelegate() { return delegate; }
	
	public static void setAppActionDelegate(AppActionDelegate appActionDelegate) { MarketingWebView.appActionDelegate = appActionDelegate; }
	
	/**
	 * These values may themselves hold '=' or '&', such as a nested URL with its own query, so
	 * parsing stops at them and keeps the rest of the string as the value.
	 */
	private static boolean isVariableFinal(String var) {
		return var.equals("url") || var.equals("onClick");
	}

	private enum QueryTokenType {
		VARIABLE, VALUE
	}

	/**
	 * Splits everything after the first '?' into decoded name/value pairs; a string without '?'
	 * gives an empty map. Example: "csmarketing:?type=internalURL&url=p%20q?a=1&b=2" gives
	 * type="internalURL" and url="p%20q?a=1&b=2", undecoded, because url is final. A later
	 * duplicate name overwrites an earlier one, and a trailing name with no '=' is dropped.
	 */
	private static Map<String, String> parseParameters(String query) {
		int queryStart = query.indexOf('?') + 1;
		if (queryStart == 0) {
			return new HashMap<String, String>();
		}

		int len = query.length();
		String currVar = null;
		QueryTokenType tokenType = QueryTokenType.VARIABLE;
		Map<String, String> result = new HashMap<String, String>();
		int i = queryStart;
		int tokenStart = queryStart;
		for (; i < len; i++) {
			char c = query.charAt(i);
			// '=' only ends a name while reading a name; inside a value it stays part of the
			// value.
			if (tokenType == QueryTokenType.VARIABLE && c == '=') {
				currVar = Uri.decode(query.substring(tokenStart, i));
				tokenType = QueryTokenType.VALUE;
				tokenStart = i + 1;

				// A final variable takes the rest of the query, undecoded.
				if (isVariableFinal(currVar)) {
					break;
				}
			} else if (tokenType == QueryTokenType.VALUE && c == '&') {
				String value = Uri.decode(query.substring(tokenStart, i));
				result.put(currVar, value);
				tokenType = QueryTokenType.VARIABLE;
				tokenStart = i + 1;
			}
		}

		// Stores the last pair, which has no closing '&'. A value that is empty at the very end of
		// the string is not stored, while an empty value followed by '&' is stored as "".
		if (tokenStart < len && tokenType == QueryTokenType.VALUE) {
			String value = query.substring(tokenStart, len);
			boolean clickIsFinal = isVariableFinal(currVar);
			result.put(currVar, clickIsFinal ? value : Uri.decode(value));
		}

		return result;
	}

	/**
	 * Returns null when the action has no url, and callers then open nothing.
	 */
	private String getURLForAction(Map<String, String> action) {
		String location = action.get(CLICK_URL_KEY);

		if (location != null) {
			// Resolve a possibly relative location against the current page.
			try {
				// If resolution fails, for example because currentURL is not a valid URL, location
				// keeps its raw value.
				URL current = new URL(currentURL);
				URL joined = new URL(current, location);
				location = joined.toString();
			} catch (MalformedURLException e) {
			}

			// Example: appendVariables=true adds the properties map (or the server parameters from
			// AppInstanceInfo when properties is null) to the query of the resolved URL.
			boolean appendVariables = PropertyListFetcher.convertToBoolean(action.get("appendVariables"), false);
			if (appendVariables) {
				Map<String, String> params = properties;
				if (params == null) {
					params = AppInstanceInfo.getParametersForServer(false, false);
				}
				URL urlToMakeWithVars = HTTPUtils.createURLByAppendingParameters(params, location);
				location = urlToMakeWithVars.toString();
			}
		}

		return location;
	}

	/**
	 * Returns true for every csmarketing: URL, including unknown action types, so the WebView
	 * never tries to navigate to that scheme; any other URL returns false and is left to the
	 * caller.
	 */
	public boolean handleCustomURL(String urlString) {
		if (!urlString.startsWith(MARKETING_ACTION_SCHEME + ":")) {
			return false;
		}

		Map<String, String> action = parseParameters(urlString);
		final Map<String, String> actionMessage = new HashMap<String, String>();
		String actionName = action.get("actionName");
		if (actionName != null) {
			actionMessage.put(CLICK_ACTION_KEY, actionName);
		}
		actionMessage.put(CLICK_URL_KEY, urlString);
		// The link-clicked notification is posted before the action runs, for every csmarketing:
		// link, with the action name when given and the full URL.
		NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_LINK_CLICKED_NOTIFICATION, this, actionMessage);

		String actionType = action.get("type");
		if (actionType == null) {
			actionType = "";
		}

		// App action is checked first to allow clients to override behavior
		if (actionType.equals("appaction")) {
			if (appActionDelegate != null)
				appActionDelegate.userClickedOnCustomAction(this, action);
			if (action.get("secondaryType") != null) {
				actionType = action.get("secondaryType");
			}
		}

		if (actionType.equals("internalURL")) {
			String urlString2 = getURLForAction(action);
			// With no delegate the URL is always opened; a delegate can veto it by returning
			// false.
			boolean openURL = (urlString2 != null && (delegate == null || delegate.webViewShouldOpenInternalURL(this, urlString2)));

			if (openURL) {
				InternalWebViewActivity.showInternalWebView(urlString2);
			}
		} else if (actionType.equals("externalURL")) {
			String urlString2 = getURLForAction(action);
			boolean openURL = (urlString2 != null && (delegate == null || delegate.webViewShouldOpenExternalURL(this, urlString2)));

			if (openURL) {
				ConcreteApplication.getConcreteApplication().gotoURL(urlString2);
			}
		} else if (actionType.equals("close")) {
			if (delegate != null) {
				delegate.webViewDidReceiveCloseAction(this);
			}
		} else if (actionType.equals("playMovie")) {
			// prepareToPlayVideo sets the loop flag, size and onClick from the page data for this
			// video; onReady runs later, on the UI thread, so the values given in the link replace
			// them.
			final String videoName = action.get("name");
			prepareToPlayVideo(videoName, new VideoPreparationListener() {

				@Override
				public void onReady() {
					onVideoClick = action.get("onClick");
					currentPlayer.setLoop(PropertyListFetcher.convertToBoolean(action.get("loop"), false));
					if (!playsVideosFullScreen) {
						currentPlayer.setSize(PropertyListFetcher.convertToSize(action.get("size"), currentPlayer.getNaturalSize()));
					}
					doPlay();
				}

				@Override
				public void onFail() {
					System.err.println("Manual video play fail (name=" + videoName + ", params=" + action + ")");
				}

			});
		} else if (actionType.equals("openStore")) {
            // The store defaults to the one the app belongs to; a store parameter of google, bn or
            // amazon overrides it.
            AppInstanceInfo.StoreType storeType = AppInstanceInfo.getStore();
            String desiredStore = PropertyListFetcher.convertToString(action.get("store"), null);
            if ("google".equals(desiredStore)) {
                storeType = AppInstanceInfo.StoreType.GOOGLE;
            } else if ("bn".equals(desiredStore)) {
                storeType = AppInstanceInfo.StoreType.BARNES_AND_NOBLE;
            } else if ("amazon".equals(desiredStore)) {
                storeType = AppInstanceInfo.StoreType.AMAZON;
            }
            
            // googlePackage or amazonPackage takes precedence over the generic package value, and
            // Barnes & Noble uses the ean value. With no identifier, the store is opened without
            // one.
            String packageName = null;
            switch (storeType) {
                case GOOGLE:
                    {
                        String defaultPackageName = PropertyListFetcher.convertToString(action.get("package"), null);
                        packageName = PropertyListFetcher.convertToString(action.get("google" + "Package"), defaultPackageName);
                    }
                    break;              
                case AMAZON:
                    {
                        String defaultPackageName = PropertyListFetcher.convertToString(action.get("package"), null);
                        packageName = PropertyListFetcher.convertToString(action.get("amazon" + "Package"), defaultPackageName);
                    }
                    break;              
                
                case BARNES_AND_NOBLE:
                    packageName = PropertyListFetcher.convertToString(action.get("ean"), null);
                    break;
            }
            if (packageName != null) {
                storeType.openStore(packageName);
            } else {
                storeType.openStore();
            }
		} else if (actionType.equals("rate")) {
			Sauron.gotoRateApp(null);
		} else if (actionType.equals("purchase") && Purchase.sharedInstance().isBillingSupported()) {
			String skuIdentifier = PropertyListFetcher.convertToString(action.get("id"), null);
            if (skuIdentifier != null) {
                if (Purchase.sharedInstance() != null) {
    				// purchase returning false means the purchase could not start, so an error
    				// dialog is shown on the UI thread; when it starts, an analytics event is
    				// logged.
    				if (!Purchase.sharedInstance().purchase(skuIdentifier)) {
	    				ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
		    				@Override
			    			public void run() {
				    			AlertDialog.Builder errorDialog = new AlertDialog.Builder(ConcreteApplication.getConcreteApplication());
  					    		errorDialog.setTitle("Purchase Failed");
  							    errorDialog.setMessage("Sorry, the billing service isn't available.  Please try again later.");
	  							errorDialog.setPositiveButton("Ok", null);
		  						errorDialog.show();
			    			}
		    			});
				    } else {
				    	Analytics.logEvent("Inbox/Ad started IAP");
			    	}
			    } else {
                	Sauron.logV("Tried to use the IAB manager, but application did not call Purchase.initialize() yet.");
                }
            } else {
                Sauron.logV("Identifier not set for purchase.");
            }
		} else if (actionType.equals("appaction")) {
			
		} else {
			System.err.println("Unknown action type: " + actionType);
		}

		return true;
	}

	/**
	 * Script errors come back as "" from the bridge, so an empty result is treated the same as no
	 * result.
	 */
	private static boolean isValidJSResult(String result) {
		return (result != null && result.length() > 0);
	}

	/**
	 * Returns true when the page names an autoplay video. Finish or failure is then reported from
	 * the preparation callbacks, not by onPageFinished, so loading stays true until the video is
	 * ready or has failed.
	 */
	private boolean loadVideo() {
		autoplayVideo = stringByEvaluatingJavaScriptFromString("csmarketingdata.autoplay");
		if (isValidJSResult(autoplayVideo)) {
			prepareToPlayVideo(autoplayVideo, new VideoPreparationListener() {

				@Override
				public void onReady() {
					ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loading = false;
							webViewDidFinishLoad();
						}
					});

					// onReady runs on the UI thread. Playback starts only if the view is attached
					// to a window; otherwise only the load is reported as finished.
					if (getWindowToken() != null) {
						doPlay();
					}
				}

				@Override
				public void onFail() {
					final String errorMessage = "Load video fail (" + autoplayVideo + ")";
					System.out.println(errorMessage);
					ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loading = false;
							// Reported with error code 0 and currentURL as the failing URL.
							webViewDidFailLoadWithError(0, "Load video failed (" + autoplayVideo + ")", currentURL);
						}
					});
				}

			});
			return true;
		}
		autoplayVideo = null;
		return false;
	}

	private void webViewDidFinishLoad() {
		if (delegate != null) {
			delegate.webViewDidFinishLoad(this);
		}
		NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_DID_FINISH_LOAD_NOTIFICATION, this);
	}

	private void webViewDidFailLoadWithError(int errorCode, String description, String failingUrl) {
		if (delegate != null) {
			delegate.webViewDidFailLoadWithError(this, errorCode, description, failingUrl);
		}
		NotificationCenter.getDefaultCenter().postNotification(
				WEB_VIEW_DID_FAIL_LOAD_NOTIFICATION,
				this,
				Dictionary.dictionaryWithObjectsAndKeys(Integer.valueOf(errorCode), ERROR_CODE_KEY, description, ERROR_DESCRIPTION_KEY, failingUrl,
						FAILING_URL_KEY));
	}

	/**
	 * Chain of threads: the source is chosen and resolved on a background thread, the cache fetch
	 * is awaited, the page data is read on a background thread, and a new AdVideoPlayer is built
	 * on the UI thread before listener.onReady. Every failure path calls listener.onFail, from a
	 * background thread.
	 */
	private void prepareToPlayVideo(final String videoName, final VideoPreparationListener listener) {
		Runnable operation = new Runnable() {
			@Override
			public void run() {
				final String bestSource = getBestSourceForVideo(videoName);
				final URLCache cache = URLCache.getSharedCache();
				// Produce an absolute URL.
				final URL url;
				try {
					// Sources are relative to the page, so they are resolved against currentURL; a
					// malformed result fails the whole preparation.
					url = new URL(new URL(currentURL), bestSource);
				} catch (MalformedURLException e1) {
					System.err.println("Couldn't make URL: " + "\"" + bestSource + "\" from \"" + currentURL + "\"");
					listener.onFail();
					return;
				}
				cache.addURLToCache(url, new Runnable() {
					@Override
					public void run() {
						// Cache lookups and script evaluation must run off the
						// main thread.
						if (Sauron.isMainThread()) {
							Director.runOnBackgroundThread(this);
							return;
						}
						URL[] array = { url };
						// Even after addURLToCache completes, the data may be missing, which
						// counts as a failure.
						if (!cache.cachedDataExistsForURL(array)) {
							listener.onFail();
							return;
						}
						onVideoClick = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\"" + videoName + "\"].onClick");
						String defaultSize = stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\"" + videoName + "\"].size");

						boolean loop = PropertyListFetcher.convertToBoolean(stringByEvaluatingJavaScriptFromString("csmarketingdata.videos[\""
								+ videoName + "\"].loop"), false);

						array[0] = url;

						URL file = cache.getFileURLForCachedDataForURL(array, false, null);
						if (file != null) {
							final URL file2 = file;
							final String innerDefaultSize = defaultSize;

							final boolean innerLoop = loop;
							ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Detach and stop the previous player.
									if (currentPlayer != null) {
										currentPlayer.setDelegate(null);
										currentPlayer.stop();
									}
									currentPlayer = new AdVideoPlayer(file2);
									currentPlayer.setPlaysVideosFullScreen(playsVideosFullScreen);
									if (!playsVideosFullScreen) {
										// The size comes from the page's size value, with the
										// player's natural size as the fallback.
										currentPlayer.setSize(PropertyListFetcher.convertToSize(innerDefaultSize, currentPlayer.getNaturalSize()));
									}
									currentPlayer.setDelegate(MarketingWebView.this);
									currentPlayer.setLoop(innerLoop);
									listener.onReady();
								}
							});
						} else {
							System.err.println("video play fail: expected cache file missing for URL " + bestSource);
							listener.onFail();
						}
					}
				});
			}
		};

		if (Sauron.isMainThread()) {
			Director.runOnBackgroundThread(operation);
		} else {
			operation.run();
		}
	}

	/**
	 * Asks the page script for the best source URL of a video. The script is
	 * told which sources are already cached and a target speed chosen from the
	 * current connection type.
	 * 
	 * @param videoName
	 * @return the chosen source URL
	 */
	private String getBestSourceForVideo(String videoName) {
		// Builds a newline-separated list of every source url for the video, so Java can check
		// which ones are already cached.
		String queryScript = "allSourceURLs = \"\";"
		    + "for(index in csmarketingdata.videos[\""+videoName+"\"].sources){"
		    + "source = csmarketingdata.videos[\""+videoName+"\"].sources[index];"
		    + "allSourceURLs = allSourceURLs + source.url + \"\\n\";"
		    + "}allSourceURLs;";

		String allSourceURLs = stringByEvaluatingJavaScriptFromString(queryScript);

		final String[] array = allSourceURLs.split("\n");
		URLCache cache = URLCache.getSharedCache();

		// Now grab all those that really are cached.
		StringBuffer existing = new StringBuffer("{ ");
		{
			URL url = null;
			for (String line : array) {
				try {
					URL u = new URL(new URL(currentURL), line);
					url = u;
				} catch (MalformedURLException e1) {
					// disregard invalid URLs
					continue;
				}

				URL[] params = { url };

				boolean cached = cache.cachedDataExistsForURL(params);
				if (cached) {
					// Example: if only "v.mp4" is cached, existing becomes "{ \"v.mp4\" : true,"
					// and after the closing fix "{ \"v.mp4\" : true}"; with nothing cached, "{ "
					// becomes "{}".
					existing.append("\"").append(line).append("\" : true,");
				}
			}
		}
		// Replace the trailing comma (or the space when nothing is cached)
		// with the closing brace.
		existing.setCharAt(existing.length() - 1, '}');

		// The target is 384, or 1024 when Reachability reports connection type -1.
		int targetSpeed = 384;
		if (Reachability.getCurrentConnectionType() == -1)
			targetSpeed = 1024;

		// The script keeps the fastest source at or below targetSpeed, treating cached sources as
		// speed 0 so they always count as fitting. Example with target 384 and uncached speeds
		// 200, 500, 300: 200 is taken first because bestSpeed starts above the target, 500 is
		// rejected for exceeding it, and 300 replaces 200 as faster but still within it. A source
		// with no speed counts as 0.
		String searchScript = "cachedFiles = " + existing + ";"
		    + "targetSpeed = " + targetSpeed + ";"
		    + "bestSpeed = 2000000000;"
		    + "actualBestSpeed = 0;"
		    + "bestURL = \"\";"
		    + "for(index in csmarketingdata.videos[\""+videoName+"\"].sources){"
		    + "source = csmarketingdata.videos[\""+videoName+"\"].sources[index];"
		    + "actualSpeed = thisSpeed = 0;"
		    // Cached sources count as speed 0.
		    + "if (!(typeof source.speed === \"undefined\"))"
		    + "actualSpeed = thisSpeed = source.speed;"
		    + "if (cachedFiles[source.url])"
		    + "thisSpeed = 0;"
		    + "if ((bestSpeed > targetSpeed && thisSpeed < bestSpeed) || "
		    + "(bestSpeed <= targetSpeed && thisSpeed <= targetSpeed && actualSpeed > actualBestSpeed)){"
		    + "bestSpeed = thisSpeed;"
		    + "actualBestSpeed = actualSpeed;"
		    + "bestURL = source.url;"
		    + "}}bestURL;";

		return stringByEvaluatingJavaScriptFromString(searchScript);
	}

	/**
	 * Evaluates the script in the page and blocks until the result comes back
	 * through CSBridge. Must not be called on the main thread.
	 * 
	 * @param script
	 *            script
	 * @return return value
	 */
	public String stringByEvaluatingJavaScriptFromString(final String script) {
		// The result arrives through a UI-thread load, so blocking the main thread would wait
		// forever.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("stringByEvaluatingJavaScriptFromString called on main thread. "
					+ "Throwing exception to avoid deadlock.");
		}

		// Array so the UI-thread runnable can hand back the response key.
		final String[] myKey = new String[1];

		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Keys are drawn and incremented only on the UI thread, giving each call within
				// this view its own slot in resultTable.
				myKey[0] = String.valueOf(bridge.responseIndex);
				bridge.responseIndex++;

				// The script is evaluated inside a string literal, so it is escaped. A thrown
				// error is returned with error=true and stored as "", which still ends the wait
				// below.
				loadUrl("javascript:try{CSBridge.returnResult(\"" + myKey[0] + "\",eval(\"" + escapeScript(script)
						+ "\"),false)}catch(e){CSBridge.returnResult(\"" + myKey[0] + "\"," + "e.message,true)}");
			}
		});

		String result = null;
		while (true) {
			synchronized (bridge) {
				// myKey[0] stays null until the UI runnable has run, so the table is read only
				// after a key exists; each notifyAll from returnResult wakes the waiters, and each
				// checks its own key.
				if (myKey[0] != null)
					result = bridge.resultTable.get(myKey[0]);
				if (result != null)
					break;
				try {
					bridge.wait();
				} catch (InterruptedException ie) {
				}
			}
		}
		// The entry is removed so resultTable does not grow with every call.
		bridge.resultTable.remove(myKey[0]);
		return result;
	}

	private String escapeScript(String js) {
		// Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
		// added before each quote would be doubled as well. Example: a"b becomes a\"b.
		js = js.replace("\\", "\\\\");
		js = js.replace("\"", "\\\"");
		return js;
	}

	private boolean isValidURL(String url) {
		return url.startsWith("http:") || url.startsWith("https:");
	}

	@Override
	public void loadUrl(String url) {
		if (isValidURL(url)) {
			currentURL = url;
		}
		super.loadUrl(url);
	}

	/**
	 * Loads data with a base URL, remembering the base URL so relative links
	 * can be resolved.
	 */
	public void loadData(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		if (isValidURL(baseUrl)) {
			currentURL = baseUrl;
		}
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Wires navigation and load events to the Delegate, NotificationCenter and the video loader.
	 */
	private WebViewClient myWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL. csmarketing: links are always
			// stopped, and other links load only when there is no delegate or the delegate
			// approves.
			boolean override = true;
			if (handleCustomURL(url)) {
				override = true;
			}

			else {
				Map<String, String> userInfo = Collections.singletonMap("url", url);
				NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_LINK_CLICKED_NOTIFICATION, MarketingWebView.this, userInfo);

				if (delegate != null) {
					override = !delegate.webViewShouldStartLoadOfURL(MarketingWebView.this, url);
				} else {
					override = false;
				}
			}

			// Only a URL the WebView will actually load becomes the new base.
			if (!override) {
				currentURL = url;
			}

			return override;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loading = true;
			if (delegate != null) {
				delegate.webViewDidStartLoad(MarketingWebView.this);
			}
			NotificationCenter.getDefaultCenter().postNotification(WEB_VIEW_DID_START_LOAD_NOTIFICATION, MarketingWebView.this);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Script evaluation has to happen off the main thread.
			Director.runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					boolean didLoadVideo = loadVideo();
					if (didLoadVideo) {
						return;
					}

					ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loading = false;
							webViewDidFinishLoad();
						}
					});
				}
			});
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Reported to the Delegate and through NotificationCenter; loading is not reset here.
			webViewDidFailLoadWithError(errorCode, description, failingUrl);
		}
	};

	/**
	 * Receives script results from the page through the CSBridge interface
	 * and wakes the thread waiting for them.
	 */
	private static class MarketingJavaBridge {
		/**
		 * Written on the UI thread and read back only there.
		 */
		public int responseIndex;
		public Hashtable<String, String> resultTable = new Hashtable<String, String>();

		/**
		 * Called from the page as CSBridge.returnResult. The monitor here is the same one
		 * stringByEvaluatingJavaScriptFromString waits on, and notifyAll wakes every waiting
		 * caller so each can check its own key.
		 */
		public synchronized void returnResult(String responseKey, String result, boolean error) {
			if (error) {
				Sauron.logV("Error evaluating javascript: " + result);
				resultTable.put(responseKey, "");
			} else {
				resultTable.put(responseKey, result);
			}
			this.notifyAll();
		}
	}

	private MarketingJavaBridge bridge;
    private Activity myActivity;

    /**
     * Built on the application context. JavaScript must be enabled for the bridge and the
     * csmarketingdata reads to work.
     */
    public MarketingWebView() {
		super(ConcreteApplication.getConcreteApplication().getApplicationContext());
		this.bridge = new MarketingJavaBridge();
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(bridge, "CSBridge");
		setWebViewClient(myWebViewClient);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Nothing else to do in this case. The video player will be added when
		// it is done loading.
	}

	// Restart the current video when the view's size changes.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0)
			return;
		// Playback restarts only when both width and height differ from their old values and
		// neither is zero.
		if (w == oldw || h == oldh)
			return;
		if (currentPlayer != null)
			doPlay();
	}

	private void doPlay() {
		ViewParent parent = getParent();
		// The player is added to the parent layout, so playback requires the view to sit directly
		// inside a FrameLayout; otherwise only a message is printed.
		if (parent instanceof FrameLayout) {
			currentPlayer.play((FrameLayout) parent);
		} else {
			System.err.println("MarketingWebViews must be embedded in a FrameLayout for videos to play correctly.");
		}
	}

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent msg) {
        // Back presses are consumed here too, so the default handling never sees the key; the
        // close action is sent in onKeyUp.
        return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(keyCode, msg);
    }
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (delegate != null) {
				delegate.webViewDidReceiveCloseAction(this);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Full-screen players are left running, while players shown inside this view stop with it.
		if (currentPlayer != null) {
		    // Only players shown inside this view are stopped here.
		    if (!playsVideosFullScreen) {
		        currentPlayer.stop();
		    }
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void videoWasClicked(AdVideoPlayer player) {
		// Each end-of-video callback stops and detaches the player and clears currentPlayer, so a
		// later size change does not restart it.
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		// A configured onClick URL is loaded instead of calling the page's onVideoFinish handler.
		if (onVideoClick != null && onVideoClick.length() > 0) {
			loadUrl(onVideoClick);
		}
		else {
			loadUrl("javascript:csmarketingdata.onVideoFinish()");
		}
	}

	@Override
	public void videoWasCanceled(AdVideoPlayer player) {
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		loadUrl("javascript:csmarketingdata.onVideoFinish()");
	}

	@Override
	public void videoDidFinish(AdVideoPlayer player) {
		player.stop();
		currentPlayer.setDelegate(null);
		currentPlayer = null;
		loadUrl("javascript:csmarketingdata.onVideoFinish()");
	}
	
	public void setPlaysVideosFullScreen(boolean playsVideosFullScreen) {
	    this.playsVideosFullScreen = playsVideosFullScreen;
	}
	
	public boolean getPlaysVideosFullScreen() {
	    return playsVideosFullScreen;
	}
	
	
	/**
	 * Callbacks for prepareToPlayVideo: onReady on the UI thread with currentPlayer already set,
	 * onFail from a background thread.
	 */
	private interface VideoPreparationListener {
		public void onReady();
		public void onFail();
	}
	
    void setActivity(Activity activity) { 
        myActivity = activity;
    }

}
