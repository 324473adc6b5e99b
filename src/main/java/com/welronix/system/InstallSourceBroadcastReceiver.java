/*
 * Records where the app was installed from, using the "referrer" extra of the incoming broadcast,
 * as analytics user values. When analytics is not running yet, the referrer is kept in private
 * preferences. initStatics subscribes to the new-session notification, and when a session starts
 * (or analytics is already running) the saved referrer is submitted and then erased. onReceive
 * also hands the same intent to the Google Analytics receiver and, when their classes load, to two
 * more referral receivers reached by reflection.
 */
package com.welronix.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welronix.system.analytics.Analytics;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;
import com.google.analytics.tracking.android.AnalyticsReceiver;

import java.lang.reflect.Method;
import java.util.HashMap;

public class InstallSourceBroadcastReceiver extends BroadcastReceiver {

	private static final String MY_PREFS = "InstallSource_prefs";
	private static final String INSTALL_SOURCE_REFERRER = "InstallSourceReferrer";
	private static final String SOURCE_KEY = "utm_source";
	private static final String MEDIUM_KEY = "utm_medium";
	private static final String REFERRER_KEY = "referrer";

	private static boolean observingAnalytics = false;
	private static Object analyticsNotificationObject;
	
	/**
	 * The flag stops repeated calls from adding more observers. It is reset once a referrer is
	 * submitted, so a later call subscribes again.
	 */
	static void initStatics() {
		if (!observingAnalytics) {
			observingAnalytics = true;
			analyticsNotificationObject = NotificationCenter.getDefaultCenter().addObserver("CSNewSessionStartedNotification", null, new NotificationCenter.NotificationRunnable() {
				@Override
				public void run(Notification msg) {
					analyticsStarted(msg);
				}
			});
			// The session notification may have fired before this observer existed, so a running
			// analytics session is handled at once.
			if (Analytics.getState() == Analytics.State.Running) {
				analyticsStarted(null);
			}
		}
	}
	
	private static void analyticsStarted(Notification msg) {
		String installData = getInstallSourceReferrer();
		if (installData != null) {
			// The saved value is erased only when submission succeeded, so it stays until a
			// session is running.
			if (submitReferrerEventIfNecessary(installData)) {
				clearInstallSourceReferrer();
			}
		}
	}

	private static boolean submitReferrerEventIfNecessary(String referrerData) {
		boolean success = false;
		if ((Analytics.getState() == Analytics.State.Running) && (referrerData != null)) {
			NotificationCenter.getDefaultCenter().removeObserver(InstallSourceBroadcastReceiver.class, "CSNewSessionStartedNotification", null);
			observingAnalytics = false;

			HashMap<String, String> params = parseReferrerArguments(referrerData);
			// For "utm_source=store&utm_medium=cpc" this stores "store / cpc". An empty referrer
			// parses to null and is stored as "(direct) / (none)".
			Analytics.setUserAppInstanceValue(REFERRER_KEY, (params != null)?formatPropertiesForEvent(params):((referrerData.length()==0)?"(direct) / (none)":referrerData));
			if (referrerData.length()>0) {
				Analytics.setUserAppInstanceValue("fullReferrer", referrerData);
			}
			success = true;
		}
		return success;
	}
	
	private static void clearInstallSourceReferrer() {
		SharedPreferences installSourcePrefs = ConcreteApplication.getConcreteApplication().getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if (installSourcePrefs != null) {
			SharedPreferences.Editor editor = installSourcePrefs.edit();
			editor.putString(INSTALL_SOURCE_REFERRER, null);
			editor.commit();
		}
	}
	
	private static String getInstallSourceReferrer() {
		String installData = null;
		SharedPreferences installSourcePrefs = ConcreteApplication.getConcreteApplication().getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if (installSourcePrefs != null) {
			installData = installSourcePrefs.getString(INSTALL_SOURCE_REFERRER, null);
		}
		return installData;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String extraData = intent.getStringExtra(REFERRER_KEY);
		// A missing extra becomes "" so an install without a referrer is still reported, as
		// direct. An empty string saved below is non-null, so analyticsStarted still submits it
		// later.
		String referrerData = (extraData != null)?extraData:"";
		// Submission fails only when analytics is not running or the data is null, so the value is
		// saved for the next session.
		if (!submitReferrerEventIfNecessary(referrerData)) {
			SharedPreferences installSourcePrefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = installSourcePrefs.edit();
			editor.putString(INSTALL_SOURCE_REFERRER,  referrerData);
			editor.commit();
		}
	
		// Each forward has its own try, so a missing library does not stop the others. Catching
		// Throwable also covers errors raised when a class cannot be linked.
		try {
			AnalyticsReceiver analyticsReceiver = new AnalyticsReceiver();
			analyticsReceiver.onReceive(context, intent);
		} catch (Throwable t) {
			Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to Google Analytics, ensure you have included the .jar file. " + t);
		}
		
		try {
			// Class.forName throws if the receiver's jar is not bundled, and the catch below only
			// logs it.
			Object w3iReceiver = Class.forName("com.w3i.advertiser.ReferralReceiver").newInstance();
			Method onReceive = ReflectionUtils.findMethod(w3iReceiver, "onReceive", Context.class, Intent.class);
			if (onReceive != null) {
				ReflectionUtils.executeMethod(onReceive, w3iReceiver, context, intent);
			}
		} catch (Exception ex) {
			Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to w3i. If you want w3i, ensure you have included the .jar file. " + ex);
		}
		
		try {
			Object nativexReceiver = Class.forName("com.nativex.advertiser.ReferralReceiver").newInstance();
			Method onReceive = ReflectionUtils.findMethod(nativexReceiver, "onReceive", Context.class, Intent.class);
			if (onReceive != null) {
				ReflectionUtils.executeMethod(onReceive, nativexReceiver, context, intent);
			}
		} catch (Exception ex) {
			Log.tagI("InstallSourceBroadcastReceiver", "Problem forwarding call to NativeX. If you want NativeX, ensure you have included the .jar file. " + ex);
		}
	}

	private static String formatPropertiesForEvent(HashMap<String, String> params) {
		StringBuilder builder = new StringBuilder();
		String source = params.get(SOURCE_KEY);
		if (source == null) {
			source = "(no source)";
		}
		builder.append(source);
		builder.append(" / ");

		String medium = params.get(MEDIUM_KEY);
		if (medium == null) {
			medium ="(no medium)";
		}
		builder.append(medium);

		return builder.toString();
	}
	
	/**
	 * Returns null for null or empty input, which the caller turns into the direct/none label.
	 */
	private static HashMap<String, String> parseReferrerArguments(String referrerString) {
		HashMap<String, String> data = null;
		if ((referrerString != null) && (referrerString.length() > 0)) {
			String[] paramStrings = referrerString.split("&");
			data = new HashMap<String, String>();
			for (int i=0; i<paramStrings.length; i++) {
				// "k=v=w" keeps only "v", and a bare "k" maps to "". A later duplicate key
				// overwrites the earlier one.
				String[] keyVal = paramStrings[i].split("=");
				if (keyVal.length<2) {
					data.put(keyVal[0], "");
				} else {
					data.put(keyVal[0], keyVal[1]);
				}
			}
		}
		return data;
	}
}
