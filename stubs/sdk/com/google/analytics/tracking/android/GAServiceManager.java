// Stand-in for Google Analytics v2's GAServiceManager: nothing is queued, so there is nothing to dispatch.
package com.google.analytics.tracking.android;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() { return instance; }
	public void setDispatchPeriod(int seconds) { }
	public void dispatch() { }
}
