package com.welronix.system.analytics;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.PropertyListFetcher;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;

import java.util.Map;

/*
 * This is a helper class for using Google Analytics in android apps.
 */
public class GoogleAnalytics extends Analytics {
	/**
	 * Static and shared with the lifecycle hooks, so only one session state exists across
	 * instances.
	 */
	private static boolean sessionStarted;
	private String googleID;
	private Tracker googleTracker;
	private boolean logEvents = true;
	private boolean logNavigation = true;
	private boolean logVariableChanges = true;
	
	public GoogleAnalytics(String googleID) {
        this.googleID = googleID;
        // Requires ConcreteApplication to be available at construction time.
        googleTracker = com.google.analytics.tracking.android.GoogleAnalytics.getInstance(ConcreteApplication.getConcreteApplication()).getTracker(this.googleID);

        ensureSessionStarted();
        ConcreteApplication.getConcreteApplication().runBeforeStart(new Runnable() {
            @Override
            public void run() {
                ensureSessionStarted();
            }
        });
        ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleAnalytics.class) {
                    if (sessionStarted) {
                        sessionStarted = false;
                        // Marks the end of the session, so that a later setStartSession(true)
                        // begins a new one.
                        googleTracker.setStartSession(false);
                    }
                }
            }
        });
        
        // Disable periodic dispatching; hits are flushed now and whenever the application pauses
        GAServiceManager.getInstance().setDispatchPeriod(-1);
        // Flushes anything queued so far at once, since no periodic dispatch will run.
        GAServiceManager.getInstance().dispatch();
        ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
             @Override
             public void run() {
                 GAServiceManager.getInstance().dispatch();
             }
         });
    }

	public void setLogEvents(boolean logEvents) {
	    this.logEvents = logEvents;
	}
	
	public boolean isLoggingEvents() {
	    return logEvents;
	}
	
	public void setLogNavigation(boolean logNavigation) {
	    this.logNavigation = logNavigation;
	}
	
	public boolean isLoggingNavigation() {
	    return logNavigation;
	}
	
	public void setLogVariableChanges(boolean logVariableChanges) {
	    this.logVariableChanges = logVariableChanges;
	}
	
	public boolean isLoggingVariableChanges() {
	    return logVariableChanges;
	}
	
	private void ensureSessionStarted() {
        synchronized (GoogleAnalytics.class) {
            if (!sessionStarted) {
                sessionStarted = true;
                googleTracker.setAnonymizeIp(true);
                googleTracker.setStartSession(true);
                // Fires on every resume, with no minimum gap. Flurry, by contrast, waits for a 10
                // s gap.
                newSessionStarted(this);
            }
        }
    }

	@Override
	public void logEventI(String eventName, Map<String, String> args) {
		// Navigation events are additionally sent as page views. This happens only for these two
		// event names and their exact argument keys.
		if (logNavigation && args != null) {
			if (eventName.equals("Scene Shown") && args.get("sceneName") != null) {
				googleTracker.trackView(args.get("sceneName"));
			} else if (eventName.equals("View Shown") && args.get("view") != null) {
                googleTracker.trackView(args.get("view"));
			}
		}
		
		if(logEvents) {
			//Google analytics has two layers of hierarchy before you get down to the value/label pair that per usage
			// 		event.category.event.label.value
	        
			//The category is everything before the " - " in the eventName, unless there is not a " - " 
			// in which case the category is "Uncategorized"
			String category = "Uncategorized";
			String label = eventName;

			// Splits only at the first " - ". For example, "Set Variable - a - b" gives category
			// "Set Variable" and label "a - b".
			String[] eventBrokenUp = eventName.split(" - ", 2);
			if(eventBrokenUp.length != 1) {
				category = eventBrokenUp[0];
				label = eventBrokenUp[1];
			}
			
			//The map which was passed in allows you to add a value like count or duration
			if(args == null || args.isEmpty()) {
				googleTracker.trackEvent(category, label, null, 0);
			}
			else{
				// Sends one GA event per map entry. The key becomes the GA label and the value
				// becomes the numeric value. Values that do not convert count as 0.
				for(String unit : args.keySet()){
					long value = PropertyListFetcher.convertToLong(args.get(unit), 0);
					googleTracker.trackEvent(category, label, unit, value);
				}
			}	
		}
	}

	@Override
	public void setVariableI(String variableName, int value) {
	    if (logVariableChanges) {
	        boolean prevLogValue = logEvents;
    	    // Not thread-safe. A concurrent logEventI could see the forced true value, or the
    	    // restore could overwrite a change made by setLogEvents.
    	    logEvents = true; // Temporarily turn this on so the variable change is logged even if logging of events is not enabled
    		logEventI("Set Variable - " + variableName, Integer.toString(value), "value");
    		logEvents = prevLogValue;
	    }
	}

	@Override
	public void changeVariableI(String variableName, int changeValue) {
	    if (logVariableChanges) {
	        boolean prevLogValue = logEvents;
    	    logEvents = true; // Temporarily turn this on so the variable change is logged even if logging of events is not enabled
    		logEventI("Change Variable - " + variableName, Integer.toString(changeValue), "change amount");
    		logEvents = prevLogValue;
	    }
	}
	
    @Override
    public void setUserAppInstanceValueI(String name, String value) {
        // Unlike variable changes, this call is not forced on, so it is skipped when logEvents is
        // false.
        logEventI("Set User App Instance - " + name, value, "value");
    }

	@Override
	public State getStateI() {
		// There is no Paused state here. Any time outside a session is reported as Stopped.
		return sessionStarted ? State.Running : State.Stopped;
	}
}
