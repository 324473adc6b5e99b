// Stand-in for AdColony's AdColony (the ad point's marker class): the configured zones have a video ready.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AdColony {
	static final Set<String> zones = new HashSet<String>();

	public static synchronized void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		zones.addAll(Arrays.asList(zoneIds));
	}

	public static void pause() { }
	public static void resume(Activity activity) { }
}
