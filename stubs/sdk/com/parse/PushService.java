// Stand-in for the Parse SDK's PushService: keeps the channel subscriptions; no pushes arrive.
package com.parse;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PushService {
	/**
	 * In memory only here; Parse saves subscriptions on the device across restarts.
	 */
	private static final Set<String> subscriptions = new HashSet<String>();

	public static synchronized Set<String> getSubscriptions(Context context) { return new HashSet<String>(subscriptions); }
	public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> activity) { subscriptions.add(channel); }
	public static synchronized void unsubscribe(Context context, String channel) { subscriptions.remove(channel); }
	public static void setDefaultPushCallback(Context context, Class<? extends Activity> activity) { }
}
