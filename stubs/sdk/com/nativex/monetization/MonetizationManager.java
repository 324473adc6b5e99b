// Stand-in for NativeX's MonetizationManager (the ad point's marker class): sessions open at once, placements
// download at once, and a shown interstitial completes its action.
package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nativex.monetization.enums.SDKResult;
import com.nativex.monetization.listeners.OnInterstitialDownloadComplete;
import com.nativex.monetization.listeners.OnSDKResult;
import com.nativex.monetization.listeners.SessionListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MonetizationManager {
	private static final Set<String> downloaded = new HashSet<String>();
	private static boolean initialized;
	private static OnSDKResult resultListener;

	public static boolean isInitialized() { return initialized; }
	public static void initialize(Context context, ApplicationInputs inputs) { initialized = true; }
	public static void release() { initialized = false; }
	public static void createSession() { }
	public static void endSession() { }

	public static void createSession(SessionListener listener) {
		// Always reports success, with no previous session and a fresh random id; the real manager
		// reports what its server answers.
		post(() -> listener.createSessionCompleted(true, false, UUID.randomUUID().toString()));
	}

	public static void setSDKResultListener(OnSDKResult listener) { resultListener = listener; }

	public static void fetchInterstitial(Activity activity, final String placement, final OnInterstitialDownloadComplete listener) {
		post(() -> {
			synchronized (downloaded) { downloaded.add(placement); }
			listener.downloadComplete(true);
		});
	}

	public static void showInterstitial(Activity activity, String placement) {
		synchronized (downloaded) {
			if (!downloaded.remove(placement)) return;
		}
		final OnSDKResult listener = resultListener;
		post(() -> listener.onResult(SDKResult.ACTION_COMPLETE, null));
	}

	private static void post(Runnable callback) { new Handler(Looper.getMainLooper()).post(callback); }
}
