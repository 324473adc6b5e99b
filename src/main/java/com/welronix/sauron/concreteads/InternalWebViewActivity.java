/*
 * showInternalWebView() starts this activity from the application, with the page URL as a string
 * extra. onCreate() reads the URL back and loads it into a MarketingWebView bound to the activity.
 * Every navigation and open request is allowed, so links browse inside the view, and the page's
 * close action finishes the activity.
 */
package com.welronix.sauron.concreteads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.welronix.system.ConcreteApplication;

/**
 * An in-app browser for "internalURL" marketing links: a full-screen MarketingWebView that
 * browses in place and closes on the page's close action or the back key. Needs a manifest entry.
 */
public class InternalWebViewActivity extends Activity implements MarketingWebView.Delegate {
	private static final String URL_EXTRA = "url";

	public static void showInternalWebView(String url) {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		// Started from the application object rather than from an activity, with the URL in the
		// url extra.
		app.startActivity(new Intent(app, InternalWebViewActivity.class).putExtra(URL_EXTRA, url));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MarketingWebView webView = new MarketingWebView();
		webView.setActivity(this);
		webView.setDelegate(this);
		// A FrameLayout parent lets the page's videos play.
		FrameLayout frame = new FrameLayout(this);
		frame.addView(webView);
		setContentView(frame);
		webView.requestFocus();
		// A recreated activity reloads this URL from the start, since onCreate() runs again with
		// the same intent.
		webView.loadUrl(getIntent().getStringExtra(URL_EXTRA));
	}

	@Override
	public boolean webViewShouldStartLoadOfURL(MarketingWebView view, String url) {
		return true;
	}

	@Override
	public boolean webViewShouldOpenInternalURL(MarketingWebView view, String url) {
		return true;
	}

	@Override
	public boolean webViewShouldOpenExternalURL(MarketingWebView view, String url) {
		return true;
	}

	@Override
	public void webViewDidStartLoad(MarketingWebView view) {
	}

	@Override
	public void webViewDidFinishLoad(MarketingWebView view) {
	}

	/**
	 * A failed load leaves the activity open until the page's close action or the back key ends
	 * it.
	 */
	@Override
	public void webViewDidFailLoadWithError(MarketingWebView view, int errorCode, String description, String failingUrl) {
	}

	@Override
	public void webViewDidReceiveCloseAction(MarketingWebView view) {
		finish();
	}
}
