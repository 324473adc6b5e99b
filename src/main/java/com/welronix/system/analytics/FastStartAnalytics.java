/*
 * Stands in as the global analytics until a real one is set. Each call is recorded as a Dictionary
 * tagged with one of four type strings and queued. When Analytics.setAnalytics installs the
 * replacement, it calls resendQueuedEvents, which replays the queue through the static Analytics
 * methods, so every record reaches whatever getAnalytics then returns. After that, later calls on
 * this object are forwarded at once.
 */
package com.welronix.system.analytics;

import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.Map;

class FastStartAnalytics extends Analytics {
    private static final String USER_APP_INSTANCE_TYPE = "FAST_START_TYPE_USER_APP_INSTANCE";

    private static final String CHANGE_VARIABLE_TYPE = "FAST_START_TYPE_CHANGE_VARIABLE";

    private static final String SET_VARIABLE_TYPE = "FAST_START_TYPE_SET_VARIABLE";

    private static final String EVENT_TYPE = "FAST_START_TYPE_EVENT";

    /**
     * Guarded by this object's lock; only submit and resendQueuedEvents touch it, and both are
     * synchronized.
     */
    private ArrayList<Dictionary> eventsToResubmit = new ArrayList<Dictionary>();
    
    /**
     * Once true, submit forwards directly, because nothing would ever replay the queue again.
     */
    private boolean replaced;

    @Override
    public void logEventI(String eventName, Map<String, String> args) {
        Dictionary event;
        
        // The parameters entry is left out for null args, which lets resubmit choose the
        // one-argument logEvent.
        if (args == null)
            event = Dictionary.dictionaryWithObjectsAndKeys(EVENT_TYPE, "type", eventName, "eventName");
        else
            event = Dictionary.dictionaryWithObjectsAndKeys(EVENT_TYPE, "type", eventName, "eventName", args, "parameters");
        
        submit(event);
    }

    @Override
    public void setVariableI(String variableName, int value) {
        Dictionary event = Dictionary.dictionaryWithObjectsAndKeys(SET_VARIABLE_TYPE, "type", variableName, "variableName", value, "toValue");
        submit(event);
    }

    @Override
    public void changeVariableI(String variableName, int changeValue) {
        Dictionary event = Dictionary.dictionaryWithObjectsAndKeys(CHANGE_VARIABLE_TYPE, "type", variableName, "variableName", changeValue, "byValue");
        submit(event);
    }

    @Override
    public void setUserAppInstanceValueI(String name, String value) {
        Dictionary event = Dictionary.dictionaryWithObjectsAndKeys(USER_APP_INSTANCE_TYPE, "type", name, "name", value, "value");
        submit(event);
    }
    
    private synchronized void submit(Dictionary event) {
    	if (replaced) {
    		resubmit(event);
    	} else {
    		eventsToResubmit.add(event);
    	}
    }
    
    /**
     * Setting replaced first and clearing only after the loop, all under the lock, means no submit
     * can slip a record in between, so each record is sent once.
     */
    synchronized void resendQueuedEvents() {
    	replaced = true;
    	for (Dictionary event : eventsToResubmit) {
    		resubmit(event);
    	}
    	eventsToResubmit.clear();
    }
    
    /**
     * Maps each record back to the matching static Analytics call by its type tag; all four tags
     * written above are handled.
     */
    private void resubmit(Dictionary event) {
        String eventType = event.getString("type");
        if (EVENT_TYPE.equals(eventType)) {
            if (event.get("parameters") != null) {
                Dictionary params = event.getDictionary("parameters", false);
                Analytics.logEvent(event.getString("eventName"), (Map)params.getStorage());
            } else {
                Analytics.logEvent(event.getString("eventName"));
            }
        } else if (SET_VARIABLE_TYPE.equals(eventType)) {
            Analytics.setVariable(event.getString("variableName"), event.getInt("toValue"));
        } else if (CHANGE_VARIABLE_TYPE.equals(eventType)) {
            Analytics.changeVariable(event.getString("variableName"), event.getInt("byValue"));
        } else if (USER_APP_INSTANCE_TYPE.equals(eventType)) {
            Analytics.setUserAppInstanceValue(event.getString("name"), event.getString("value"));
        }
    }

	@Override
	public State getStateI() {
		return State.Running;
	}
}
