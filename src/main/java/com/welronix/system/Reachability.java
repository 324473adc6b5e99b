/*
 * getCurrentConnectionType() reads the active network from the system ConnectivityManager and
 * folds it into one int. startNotifier() registers a single application-wide receiver for
 * connectivity broadcasts and turns each broadcast into a NotificationCenter post.
 */
package com.welronix.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welronix.util.NotificationCenter;

/**
 * Reports the kind of network connection, from the ConnectivityManager.
 */
public class Reachability {
	/** Posted (sender null) whenever the connectivity changes, once startNotifier has run. */
	private static final String REACHABILITY_CHANGED_NOTIFICATION = "kNetworkReachabilityChangedNotification";
	/** No usable network. */
	private static final int NOT_REACHABLE = -2;
	/** Wi-Fi, Ethernet or another fast unmetered network. */
	private static final int REACHABLE_VIA_WIFI = -1;

	private static BroadcastReceiver receiver;

	/**
	 * The current connection: NOT_REACHABLE (-2), REACHABLE_VIA_WIFI (-1), or for a mobile
	 * connection its network subtype (TelephonyManager.NETWORK_TYPE_*, 0 or more).
	 */
	@SuppressWarnings("deprecation")
	public static int getCurrentConnectionType() {
		Context context = ConcreteApplication.getConcreteApplication();
		ConnectivityManager manager = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// No application, no manager, no active network or a network that is still connecting all
		// count as not reachable.
		if (info == null || !info.isConnected()) {
			return NOT_REACHABLE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_ETHERNET:
		case ConnectivityManager.TYPE_WIMAX:
			return REACHABLE_VIA_WIFI;
		default:
			// A mobile network returns its subtype, such as TelephonyManager.NETWORK_TYPE_LTE;
			// clamping at 0 keeps it clear of the two negative codes.
			return Math.max(info.getSubtype(), 0);
		}
	}

	/**
	 * Starts posting REACHABILITY_CHANGED_NOTIFICATION on connectivity changes. Later calls do
	 * nothing.
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void startNotifier() {
		Context context = ConcreteApplication.getConcreteApplication();
		// The receiver field doubles as the started flag; synchronized keeps two first calls from
		// registering twice.
		if (receiver != null || context == null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				NotificationCenter.getDefaultCenter().postNotification(REACHABILITY_CHANGED_NOTIFICATION, null);
			}
		};
		// Registered on the application context, so it is not tied to any activity.
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
