/*
 * requestAd() does its network work on a background thread, then hops to the UI thread to store
 * the ad name, load the page into the web view and notify the delegate. Taps on the page come back
 * as MarketingWebView.Delegate calls that consult opens(). A click notification that names an
 * action sets actionReported just before those calls, so a named action is reported once through
 * adClicked and then opens without asking. displayAdAsInterstitial() puts the view over the
 * activity, and dismissInterstitial() takes it off on the page's close action or a load failure.
 */
package com.welronix.sauron.concreteads;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welronix.sauron.FileUtils;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.BatchServerCommunicator;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Size;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The house ad of one ad point, shown in an embedded MarketingWebView (this FrameLayout is its
 * parent, so the page's videos can play). requestAd() asks the marketing server which ad to show:
 * GET &lt;server base&gt;requestAd.php?adPoint=&lt;name&gt;&amp;&lt;app parameters and custom
 * properties&gt;, answered with a property list {name: ad content name, url: page URL (relative to
 * the request)}; an answer without a url means no ad. Results, clicks and the end of an
 * interstitial are reported to the Delegate on the UI thread.
 */
public class AdView extends FrameLayout implements MarketingWebView.Delegate {
	public interface Delegate {
		void didReceiveAd(AdView view);

		/** The ad did not load; while shown as an interstitial, the ad went away. */
		void didNotReceiveAd(AdView view);

		/** Asked before a tap leaves the ad; true lets it open. */
		boolean shouldOpenAd(AdView view);

		void didFinishShowingInterstitial(AdView view);

		/** A csmarketing action with an actionName was tapped. */
		void adClicked(AdView view, String actionName);
	}

	private final String adPointName;
	private final MarketingWebView webView;
	/** Keeps the link observer registered as long as this view lives. */
	private final Object linkObserver;
	private Delegate delegate;
	private Map<String, String> properties;
	private String adName;
	/**
	 * Set by the link notification and consumed by the next opens() call.
	 */
	private boolean actionReported;
	/**
	 * True only between displayAdAsInterstitial() and dismissInterstitial().
	 */
	private boolean showingInterstitial;

	/** Call on the UI thread. */
	public AdView(String adPointName) {
		super(ConcreteApplication.getConcreteApplication());
		this.adPointName = adPointName;
		webView = new MarketingWebView();
		webView.setDelegate(this);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A tapped csmarketing link names its action only in this notification, posted before
		// the web view asks whether to open it.
		linkObserver = NotificationCenter.getDefaultCenter().addObserver(MarketingWebView.WEB_VIEW_LINK_CLICKED_NOTIFICATION, webView,
				new NotificationCenter.NotificationRunnable() {
					public void run(Notification n) {
						Object action = n.getUserInfo().get(MarketingWebView.CLICK_ACTION_KEY);
						// A link without an action clears the flag, so the following opens() asks
						// the delegate.
						actionReported = action != null;
						if (actionReported && delegate != null) {
							delegate.adClicked(AdView.this, action.toString());
						}
					}
				});
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	/** Custom targeting properties, sent with the ad request over the app's own parameters. */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	/** The largest size (pixels) the ad may take; the view measures to it. */
	public void setAdContentSize(Size size) {
		if (size != null) {
			// Sizes are truncated to whole pixels; a null size leaves the minimums unchanged.
			setMinimumWidth((int)size.width);
			setMinimumHeight((int)size.height);
		}
	}

	/** @return the content name of the loaded ad, or null */
	public String getAdName() {
		return adName;
	}

	/** Asks the server for an ad and loads its page; answers through the Delegate. */
	public void requestAd() {
		Director.runOnBackgroundThread(new Runnable() {
			public void run() {
				Map<String, String> parameters = new HashMap<String, String>(AppInstanceInfo.getParametersForServer(false, false));
				if (properties != null) {
					// Custom properties go in after the app's parameters, so a custom key with the
					// same name replaces the app's value.
					parameters.putAll(properties);
				}
				// Put last, so a property named adPoint can never change which ad point is asked
				// for.
				parameters.put("adPoint", adPointName);
				URL request = HTTPUtils.createURLByAppendingParameters(parameters, BatchServerCommunicator.getServerBaseURL() + "requestAd.php?");
				final Dictionary answer = FileUtils.createDictionaryWithContentsOfURL(request);
				URL page = null;
				try {
					if (answer != null && answer.getString("url", null) != null) {
						page = new URL(request, answer.getString("url"));
					}
				} catch (MalformedURLException e) {
					Log.tagW("AdView", "Bad ad URL for %s: %s", adPointName, e);
				}
				// Copied to a final local so the UI-thread runnable can read it; null means no ad,
				// whether the fetch failed, the answer had no url or the url was malformed.
				final URL pageURL = page;
				ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
					public void run() {
						if (pageURL == null) {
							if (delegate != null) {
								delegate.didNotReceiveAd(AdView.this);
							}
						} else {
							// The name comes from the same answer; an answer without one sets
							// adName to null.
							adName = answer.getString("name", null);
							webView.loadUrl(pageURL.toString());
							if (delegate != null) {
								delegate.didReceiveAd(AdView.this);
							}
						}
					}
				});
			}
		});
	}

	/** Shows the loaded ad over the whole activity until its page closes (close action or back key). Call on the UI thread. */
	public void displayAdAsInterstitial() {
		showingInterstitial = true;
		ConcreteApplication.getConcreteApplication().addContentView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.requestFocus();
	}

	private boolean opens() {
		// The flag is read and cleared in one step, so each action notification covers exactly one
		// open decision.
		boolean reported = actionReported;
		actionReported = false;
		// A reported action opens without asking the delegate, and with no delegate every link
		// opens.
		return reported || delegate == null || delegate.shouldOpenAd(this);
	}

	@Override
	public boolean webViewShouldStartLoadOfURL(MarketingWebView view, String url) {
		// A plain link in an ad leaves the app.
		if (opens()) {
			ConcreteApplication.getConcreteApplication().gotoURL(url);
		}
		// Always false, so the ad page itself never navigates; when allowed, the link opens
		// through the application instead.
		return false;
	}

	@Override
	public boolean webViewShouldOpenInternalURL(MarketingWebView view, String url) {
		return opens();
	}

	@Override
	public boolean webViewShouldOpenExternalURL(MarketingWebView view, String url) {
		return opens();
	}

	@Override
	public void webViewDidStartLoad(MarketingWebView view) {
	}

	@Override
	public void webViewDidFinishLoad(MarketingWebView view) {
	}

	@Override
	public void webViewDidFailLoadWithError(MarketingWebView view, int errorCode, String description, String failingUrl) {
		Log.tagW("AdView", "Ad page of %s failed: %s", adPointName, description);
		// An interstitial is taken off first; the delegate hears didNotReceiveAd whether or not
		// the ad was showing as one.
		dismissInterstitial();
		if (delegate != null) {
			delegate.didNotReceiveAd(this);
		}
	}

	@Override
	public void webViewDidReceiveCloseAction(MarketingWebView view) {
		// A close action in an ad that is not showing as an interstitial does nothing.
		if (dismissInterstitial() && delegate != null) {
			delegate.didFinishShowingInterstitial(this);
		}
	}

	/** @return true if the ad was showing as an interstitial and is now taken off the screen */
	private boolean dismissInterstitial() {
		if (!showingInterstitial) {
			return false;
		}
		showingInterstitial = false;
		((ViewGroup)getParent()).removeView(this);
		return true;
	}
}
