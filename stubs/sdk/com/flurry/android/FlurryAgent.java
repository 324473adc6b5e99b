// Stand-in for Flurry's FlurryAgent: sessions and events are only logged.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) { android.util.Log.d("FlurryAgent", "session start"); }
	public static void onEndSession(Context context) { android.util.Log.d("FlurryAgent", "session end"); }
	public static void onEvent(String eventName, Map<String, String> parameters) { android.util.Log.d("FlurryAgent", eventName + " " + parameters); }
}
