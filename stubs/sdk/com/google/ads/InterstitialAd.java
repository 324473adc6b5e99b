// Stand-in for the legacy AdMob SDK's InterstitialAd (the interstitial ad point's marker class): loads at once;
// a shown ad opens and is dismissed.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
	private final Handler main = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean ready;

	public InterstitialAd(Activity activity, String adUnitId) { }

	public void setAdListener(AdListener adListener) { listener = adListener; }
	public boolean isReady() { return ready; }

	public void loadAd(AdRequest request) {
		main.post(() -> {
			ready = true;
			if (listener != null) listener.onReceiveAd(this);
		});
	}

	public void show() {
		ready = false;
		if (listener != null) listener.onPresentScreen(this);
		main.post(() -> {
			if (listener != null) listener.onDismissScreen(this);
		});
	}
}
