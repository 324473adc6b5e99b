// Stand-in for Vungle's VunglePub (the ad point's marker class): a video is available once initialized; a displayed
// advert starts, is watched to its end and ends.
package com.vungle.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
	public interface EventListener {
		void onVungleAdStart();
		void onVungleAdEnd();
		void onVungleView(double watchedSeconds, double lengthSeconds);
	}

	private static boolean initialized;
	private static EventListener listener;

	public static void init(Context context, String appId) { initialized = true; }
	public static void onPause() { }
	public static void onResume() { }
	public static void setEventListener(EventListener eventListener) { listener = eventListener; }
	public static boolean isVideoAvailable() { return initialized; }
	public static void setSoundEnabled(boolean enabled) { }

	public static boolean displayAdvert() {
		listener.onVungleAdStart();
		new Handler(Looper.getMainLooper()).post(() -> {
			// Fixed values: every advert reports 15 of 15 seconds watched, whereas Vungle reports
			// actual times.
			listener.onVungleView(15, 15);
			listener.onVungleAdEnd();
		});
		return true;
	}
}
