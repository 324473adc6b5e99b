package com.welronix.system.analytics;

import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide analytics front end. Static calls forward to one current instance, and subclasses
 * implement the "I" methods that do the work.
 */
public abstract class Analytics {
	public static final String NEW_SESSION_STARTED_NOTIFICATION = "CSNewSessionStartedNotification";
	
	private static FastStartAnalytics fastStartAnalytics;
	
	/**
	 * Installs the active analytics. Any events queued before this call are replayed through the
	 * new instance, because replay goes through the static methods after instance has been
	 * reassigned.
	 */
	public static synchronized void setAnalytics(Analytics instance) {
		// Replacing the placeholder queue is expected, so only replacing a real instance is
		// logged.
		if (Analytics.instance != null && !(Analytics.instance instanceof FastStartAnalytics))
			Log.tagW("Analytics", "Replacing already-in-use analytics %s with %s", Analytics.instance.toString(), String.valueOf(instance));
		
		Analytics.instance = instance;
		
		// This must run after instance is assigned. Otherwise the replayed events would go back
		// into the queue that is being emptied.
		if (fastStartAnalytics != null) {
			fastStartAnalytics.resendQueuedEvents(); // resend events queued on fastStartAnalytics via the new analytics
			fastStartAnalytics = null;
		}
		
		// A null instance throws here, after it has already been installed. An instance that is
		// already running gets the session notification that it may have missed by posting before
		// it became current.
		if (instance.getStateI() == State.Running)
			newSessionStarted(instance);
	}
	
	private static Analytics instance;
	
	/**
	 * Never returns null. The first call before setAnalytics installs a queueing placeholder.
	 */
	public static synchronized Analytics getAnalytics() {
		if (instance == null) {
			fastStartAnalytics = new FastStartAnalytics(); // create a fast start analytics, which will queue events until replaced
			instance = fastStartAnalytics;
		}
		
		return instance;
	}
	
	/**
	 * Notifications are posted only for the current instance. A child inside CompoundAnalytics is
	 * never the current instance, so its calls post nothing.
	 */
	protected static void newSessionStarted(Analytics theAnalytics) {
		if (theAnalytics == instance) { // don't send notifications from an analytics that wasn't known to be active
			NotificationCenter.getDefaultCenter().postNotification(NEW_SESSION_STARTED_NOTIFICATION, theAnalytics);
		}
	}
	
	public static final void logEvent(String eventName) {
		getAnalytics().logEventI(eventName);
	}
	
	/**
	 * Set the value of a particular variable.
	 * 
	 * @param variableName The name of the variable.
	 * @param value The value to set the variable to.
	 */
	public static final void setVariable(String variableName, int value) {
		getAnalytics().setVariableI(variableName, value);
	}
	
	/**
	 * Change the value of a particular variable by a certain amount.
	 * 
	 * @param variableName The name of the variable.
	 * @param changeValue The amount to change the variable by.
	 */
	public static final void changeVariable(String variableName, int changeValue) {
		getAnalytics().changeVariableI(variableName, changeValue);
	}
	
	/**
	 * Set the value of the named UserApp instance value
	 * 
	 * @param name
	 *            The name of the UserApp instance value
	 * @param value
	 *            The value to set the UserApp instance value to
	 */
	public static final void setUserAppInstanceValue(String name, String value) {
		getAnalytics().setUserAppInstanceValueI(name, value);
	}
	
	public static final void logEvent(String eventName, String... args) {
		getAnalytics().logEventI(eventName, args);
	}
	
	public static final void logEvent(String eventName, Map<String, String> args) {
		getAnalytics().logEventI(eventName, args);
	}
	
	public abstract void logEventI(String eventName, Map<String, String> args);
	public abstract void setVariableI(String variableName, int value);
	public abstract void changeVariableI(String variableName, int changeValue);
	public abstract void setUserAppInstanceValueI(String name, String value);
	public abstract State getStateI();
	
	public void logEventI(String eventName) {
		logEventI(eventName, (Map<String,String>) null);
	}
	
	/**
	 * The variadic form takes alternating value, key strings, in the order createArgs uses.
	 */
	public void logEventI(String eventName, String... args) {
	    Map<String,String> detailsMap = createArgs(args);
		logEventI(eventName, detailsMap);
	}

	/** Builds a map from alternating value, key pairs; returns null if there is not at least one pair. */
	protected static Map<String,String> createArgs(String[] args) {
		Map<String, String> detailsMap = null;
		
		if (args != null && args.length >= 2) {
			// A length of 3 gives one pair. The last element has no key and is dropped.
			int nDetails = args.length / 2;
			detailsMap = new HashMap<String,String>();
			for (int i = 0; i < nDetails; i++) {
				String detailValue = args[i*2];
				String detailKey = args[i*2 + 1];
				detailsMap.put(detailKey, detailValue);
			}
		}
		
		return detailsMap;
	}
	
	public static enum State {
		Uninitialized,
		Stopped,
		Running,
		Paused,
	}
	
	public static State getState() {
		// Reads instance without synchronizing, and does not create the placeholder the way
		// getAnalytics does.
		return instance == null ? State.Uninitialized : instance.getStateI();
	}
}
