package com.welronix.system.analytics;

import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.ConcreteAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fans every call out to several analytics in a fixed order: Concrete, then Flurry, then Google.
 */
public class CompoundAnalytics extends Analytics {	
	private List<Analytics> analytices;
	
	public CompoundAnalytics(String concreteAppToken, String concreteAppSecret, AppInstanceInfo.StoreType storeType, String flurryAppID, String googleID) {
		this(concreteAppToken, concreteAppSecret, storeType, null, flurryAppID, googleID);
	}
	
	/**
	 * Each backend is added only when all of its IDs are present. When none qualify, a
	 * NullAnalytics is used, so the list always has at least one entry.
	 */
	public CompoundAnalytics(String concreteAppToken, String concreteAppSecret, AppInstanceInfo.StoreType storeType, Map<String,String> extraFields, String flurryAppID, String googleID) {
		synchronized (this) {
			analytices = new ArrayList<Analytics>();
			
			if (concreteAppToken != null && concreteAppSecret != null && storeType != null) {
				ConcreteAnalytics concreteAnalytics = new ConcreteAnalytics(concreteAppToken, concreteAppSecret, storeType, extraFields);
				analytices.add(concreteAnalytics);
			}
			
			if (flurryAppID != null) {
				FlurryAnalytics flurryAnalytics = new FlurryAnalytics(flurryAppID);
				analytices.add(flurryAnalytics);
			}
			
			if (googleID != null) {
				GoogleAnalytics googleAnalytics = new GoogleAnalytics(googleID);
				analytices.add(googleAnalytics);
			}
			
			if (analytices.size() == 0) {
			    NullAnalytics nullAnalytics = new NullAnalytics();
			    analytices.add(nullAnalytics);
			}
		}
	}
	
	/**
	 * Returns the first child assignable to the type, or null when there is none.
	 */
	public <T extends Analytics> T getAnalyticsOfType(Class<T> c) {
		for (Analytics analytics : analytices) {
			if (c.isInstance(analytics))
				return c.cast(analytics);
		}
		
		return null;
	}
	
	@Override
	public void logEventI(String eventName, Map<String, String> args) {
		synchronized (this) {
			for (Analytics analytics : analytices)
				analytics.logEventI(eventName, args);
		}
	}
	
	@Override
	public void setVariableI(String variableName, int value) {
		synchronized (this) {
			for (Analytics analytics : analytices)
				analytics.setVariableI(variableName, value);
		}
	}
	
	@Override
	public void changeVariableI(String variableName, int changeValue) {
		synchronized (this) {
			for (Analytics analytics : analytices)
				analytics.changeVariableI(variableName, changeValue);
		}
	}
	
	@Override
	public void setUserAppInstanceValueI(String name, String value) {
		synchronized (this) {
			for (Analytics analytics : analytices)
				analytics.setUserAppInstanceValueI(name, value);
		}
	}
	
	@Override
	public State getStateI() {
		// These should all be the same, for the most part.  So we just return the first one.  Note: This will need some refactoring if the states diverge.
		synchronized (this) {
			// Safe to index because the constructor always adds at least one child. The result is
			// the first child's state only, so other children may differ.
			return analytices.get(0).getStateI();
		}
	}
	
	/*
	 * This is a helper method which skips the Concrete Analytics system and 
	 * just logs the event to google and flurry. 
	 * 
	 * The intended purpose is to log certain events to google without effecting 
	 * for instance the counter for your concrete achievements that use that event.
	 */
	public void logEventOnlyToThirdPartyAnalytics(String eventName, String... args) {
		// The args use the alternating value, key layout of Analytics.createArgs. The map is built
		// once and shared by every child.
		Map<String, String> detailsMap = createArgs(args);
		
		synchronized (this) {
			for(Analytics analytics : analytices)
				if(! (analytics instanceof ConcreteAnalytics) )
					analytics.logEventI(eventName, detailsMap);
		}
	}
}
