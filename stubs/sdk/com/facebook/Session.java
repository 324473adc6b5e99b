// Stand-in for the Facebook SDK's Session: opens at once when asked (no login UI) with the permissions asked for,
// and reports each state change to the UiLifecycleHelper callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		List<String> permissions = new ArrayList<String>();
		public OpenRequest(Activity activity) { }
		public OpenRequest setPermissions(List<String> list) { permissions = list; return this; }
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		public NewPermissionsRequest(Activity activity, List<String> list) { permissions = list; }
	}

	/** Callbacks of the live UiLifecycleHelpers, which follow the active session. */
	static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private static Session activeSession;
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	public Session(Context context) { }

	public static Session getActiveSession() { return activeSession; }
	public static void setActiveSession(Session session) { activeSession = session; }

	public boolean isOpened() { return state.isOpened(); }
	public boolean isClosed() { return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED; }
	public SessionState getState() { return state; }
	public List<String> getPermissions() { return new ArrayList<String>(permissions); }

	public void openForRead(OpenRequest request) { grant(request.permissions, SessionState.OPENED); }
	/**
	 * Stays OPENED after new permissions; the real session reports OPENED_TOKEN_UPDATED.
	 */
	public void requestNewReadPermissions(NewPermissionsRequest request) { grant(request.permissions, SessionState.OPENED); }
	public void requestNewPublishPermissions(NewPermissionsRequest request) { grant(request.permissions, SessionState.OPENED); }

	public void closeAndClearTokenInformation() {
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	/**
	 * Every permission asked for is granted; a real user can decline some.
	 */
	private void grant(List<String> asked, SessionState newState) {
		for (String permission : asked) {
			if (!permissions.contains(permission)) permissions.add(permission);
		}
		setState(newState);
	}

	private void setState(final SessionState newState) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(() -> {
			for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) callback.call(this, newState, null);
		});
	}
}
