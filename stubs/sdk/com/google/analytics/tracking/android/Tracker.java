// Stand-in for Google Analytics v2's Tracker: hits are only logged.
package com.google.analytics.tracking.android;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) { this.trackingId = trackingId; }

	public void setStartSession(boolean start) { log("session start " + start); }
	/**
	 * Ignored here; the real tracker would mark its hits to anonymize the IP.
	 */
	public void setAnonymizeIp(boolean anonymize) { }
	public void trackView(String screen) { log("view " + screen); }
	public void trackEvent(String category, String action, String label, long value) { log("event " + category + "/" + action + "/" + label + "=" + value); }

	private void log(String hit) { android.util.Log.d("Tracker", trackingId + ": " + hit); }
}
