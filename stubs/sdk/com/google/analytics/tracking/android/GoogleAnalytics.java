// Stand-in for Google Analytics v2's GoogleAnalytics.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) { return instance; }
	/**
	 * This stub makes a new tracker on every call, unlike the real one, which reuses the tracker
	 * for an id.
	 */
	public Tracker getTracker(String trackingId) { return new Tracker(trackingId); }
}
