// Stand-in for the AppFlood SDK (the ad points' marker class): connected once initialized; a full-screen ad opens and is closed.
package com.appflood;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class AppFlood {
	public interface AFEventDelegate {
		void onClick(JSONObject info);
		void onClose(JSONObject info);
		void onFinish(boolean success, int code);
	}

	private static boolean connected;
	private static AFEventDelegate eventDelegate;

	public static void initialize(Context context, String appKey, String secretKey, int adTypes) { connected = true; }
	public static boolean isConnected() { return connected; }
	public static void setEventDelegate(AFEventDelegate delegate) { eventDelegate = delegate; }
	public static AFEventDelegate getEventDelegate() { return eventDelegate; }

	public static void showFullScreen(Context context) {
		final AFEventDelegate delegate = eventDelegate;
		new Handler(Looper.getMainLooper()).post(() -> delegate.onClose(new JSONObject()));
	}
}
