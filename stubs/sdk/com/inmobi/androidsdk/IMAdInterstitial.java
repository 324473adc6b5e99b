// Stand-in for InMobi's IMAdInterstitial (the interstitial ad point's marker class): loads at once; a shown ad
// opens and is dismissed.
package com.inmobi.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMAdInterstitial {
	public enum State { INIT, READY }
	private final Handler main = new Handler(Looper.getMainLooper());
	private IMAdInterstitialListener listener;
	private State state = State.INIT;

	public IMAdInterstitial(Activity activity, String appId) { }

	public void setIMAdInterstitialListener(IMAdInterstitialListener adListener) { listener = adListener; }
	public State getState() { return state; }

	public void loadNewAd(IMAdRequest request) {
		main.post(() -> {
			state = State.READY;
			listener.onAdRequestLoaded(this);
		});
	}

	public void show() {
		state = State.INIT;
		listener.onShowAdScreen(this);
		main.post(() -> listener.onDismissAdScreen(this));
	}
}
