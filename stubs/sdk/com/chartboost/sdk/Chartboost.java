// Stand-in for the Chartboost SDK (the ad point's marker class): caches interstitials per location; a shown one opens and is closed.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	private static final Chartboost shared = new Chartboost();
	private final Set<String> cached = new HashSet<String>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private ChartboostDelegate delegate;

	public static Chartboost sharedChartboost() { return shared; }

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate chartboostDelegate) { delegate = chartboostDelegate; }
	public void onStart(Activity activity) { }
	public void startSession() { }
	public void onStop(Activity activity) { }
	public void onDestroy(Activity activity) { }
	public boolean onBackPressed() { return false; }

	public synchronized boolean hasCachedInterstitial(String location) { return cached.contains(location); }

	/**
	 * Always caches, never calling didFailToLoadInterstitial.
	 */
	public void cacheInterstitial(final String location) {
		main.post(() -> {
			synchronized (this) { cached.add(location); }
			delegate.didCacheInterstitial(location);
		});
	}

	/**
	 * Shows without asking shouldDisplayInterstitial, which the real SDK consults first.
	 */
	public synchronized void showInterstitial(final String location) {
		cached.remove(location);
		delegate.didShowInterstitial(location);
		main.post(() -> {
			delegate.didDismissInterstitial(location);
			delegate.didCloseInterstitial(location);
		});
	}
}
