// Stand-in for Flurry's FlurryAds (the ad point's marker class): fetched ad spaces fill at once; a displayed ad opens and is closed.
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

public final class FlurryAds {
	private static final Set<String> fetched = new HashSet<String>();
	private static FlurryAdListener listener;

	public static void initializeAds(Context context) { }
	public static void setAdListener(FlurryAdListener adListener) { listener = adListener; }

	/**
	 * Always fills the space on the next main-thread turn; real Flurry fetches over the network
	 * and may report spaceDidFailToReceiveAd.
	 */
	public static void fetchAd(Context context, final String adSpace, ViewGroup container, FlurryAdSize size) {
		post(() -> {
			synchronized (fetched) { fetched.add(adSpace); }
			listener.spaceDidReceiveAd(adSpace);
		});
	}

	public static boolean displayAd(Context context, final String adSpace, ViewGroup container) {
		synchronized (fetched) {
			if (!fetched.remove(adSpace)) return false;
		}
		if (listener.shouldDisplayAd(adSpace, FlurryAdType.FULLSCREEN)) {
			listener.onAdOpened(adSpace);
			post(() -> listener.onAdClosed(adSpace));
		}
		return true;
	}

	private static void post(Runnable callback) { new Handler(Looper.getMainLooper()).post(callback); }
}
