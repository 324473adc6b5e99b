// Stand-in for TapForTap's Interstitial: prepares at once; a shown ad opens and is dismissed.
package com.tapfortap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Interstitial {
	public interface InterstitialListener {
		void onReceiveAd();
		void onShow();
		void onFail(String reason);
		void onDismiss();
	}

	private static InterstitialListener listener;
	private static boolean prepared;

	public static boolean isPrepared() { return prepared; }

	public static void prepare(Context context, InterstitialListener interstitialListener) {
		listener = interstitialListener;
		// Always succeeds here; TapForTap can call onFail when no ad is available.
		post(() -> {
			prepared = true;
			listener.onReceiveAd();
		});
	}

	public static void show(Context context) {
		prepared = false;
		listener.onShow();
		post(listener::onDismiss);
	}

	private static void post(Runnable callback) { new Handler(Looper.getMainLooper()).post(callback); }
}
