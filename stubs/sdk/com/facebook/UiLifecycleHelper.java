// Stand-in for the Facebook SDK's UiLifecycleHelper: makes the active session and follows its state changes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) Session.setActiveSession(new Session(activity));
		Session.callbacks.add(callback);
	}

	public void onDestroy() { Session.callbacks.remove(callback); }
	public void onResume() { }
	public void onPause() { }
	public void onSaveInstanceState(Bundle outState) { }
	/**
	 * Does nothing here; the real helper passes the result to the active session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
}
