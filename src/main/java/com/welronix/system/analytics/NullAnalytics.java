/*
 * Does no reporting: each call is only written to the log under the NullAnalytics tag, and the
 * state is always Running.
 */
package com.welronix.system.analytics;

import com.welronix.util.Log;

import java.util.Map;

public class NullAnalytics extends Analytics {

    @Override
    public void logEventI(String eventName, Map<String, String> args) {
        Log.tagI("NullAnalytics", "%s(%s)", eventName, String.valueOf(args));
    }

    @Override
    public State getStateI() {
        // Running lets setAnalytics post the new-session notification when this instance is
        // installed.
        return State.Running;
    }

    @Override
    public void setVariableI(String variableName, int value) {
        Log.tagI("NullAnalytics", "%s = %d", variableName, value);
    }

    @Override
    public void changeVariableI(String variableName, int changeValue) {
        Log.tagI("NullAnalytics", "%s += %d", variableName, changeValue);
    }

    @Override
    public void setUserAppInstanceValueI(String name, String value) {
        Log.tagI("NullAnalytics", "%s = %s", name, value);
    }

}
