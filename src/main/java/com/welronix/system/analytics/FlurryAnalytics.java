/*
 * Starts a Flurry session when built and ties it to the application's stop and start hooks, ending
 * it before stop and reopening it before start or on the next logged event. The started flag is
 * static and guarded by the class lock, so all instances share one session, while each instance
 * keeps its own last stop time. Variable and user-app-instance calls become ordinary events
 * carrying a one-entry map.
 */
package com.welronix.system.analytics;

import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * All calls to Flurry should be done via this class.  This handles calls to onEndSession when the application pauses and onStartSession whenever the application is resumed.
 *
 */
public class FlurryAnalytics extends Analytics {
	private static final long NEW_SESSION_MILLISECONDS = 10000; // if a session restarts more than this many milliseconds after the last stop, send a notification
	
	private final String flurryID;
	private static boolean sessionStarted;
	private long pauseTime;
	
	public FlurryAnalytics(String flurryID) {
		this.flurryID = flurryID;
		
		ConcreteApplication.getConcreteApplication().runBeforeStart(new Runnable() {
			public void run() {
				ensureSessionStarted();
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
			public void run() {
				synchronized (FlurryAnalytics.class) {
					if (sessionStarted) {
				        sessionStarted = false;
				        FlurryAgent.onEndSession(ConcreteApplication.getConcreteApplication());
				        pauseTime = SystemClock.elapsedRealtime();
					}
				}
			}
		});
		
		ensureSessionStarted();
	}
	
	private void ensureSessionStarted() {
		synchronized (FlurryAnalytics.class) {
			if (!sessionStarted) {
		        sessionStarted = true;
		        FlurryAgent.onStartSession(ConcreteApplication.getConcreteApplication(), flurryID);
		        
		        // pauseTime starts at 0, so a first start normally notifies; a stop at 50000 ms
		        // and a restart at 55000 ms gives 5000, under the limit, so no notification.
		        if ((SystemClock.elapsedRealtime() - pauseTime) > NEW_SESSION_MILLISECONDS)
		        	newSessionStarted(this);
			}
		}
	}
	
	@Override
	public void logEventI(String eventName, Map<String, String> args) {
	    ensureSessionStarted();
		FlurryAgent.onEvent(eventName, args);
	}

	@Override
	public void setVariableI(String variableName, int value) {
		// Setting score to 5 logs "Set Variable - score" with the map {value=5}, since the string
		// arguments alternate value then key.
		logEventI("Set Variable - " + variableName, Integer.toString(value), "value");
	}

	@Override
	public void changeVariableI(String variableName, int changeValue) {
		logEventI("Change Variable - " + variableName, Integer.toString(changeValue), "change amount");
	}
	
    @Override
    public void setUserAppInstanceValueI(String name, String value) {
        logEventI("Set User App Instance - " + name, value, "value");
    }

	@Override
	public State getStateI() {
		// Stopped means no session is open and this instance never recorded a stop; Paused means
		// it has.
		if (!sessionStarted && pauseTime == 0)
			return State.Stopped;
		if (sessionStarted)
			return State.Running;
		return State.Paused;
	}
}
