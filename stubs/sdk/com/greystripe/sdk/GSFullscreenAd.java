// Stand-in for Greystripe's GSFullscreenAd (the interstitial ad point's marker class): fetches at once; a displayed
// ad opens and is dismissed.
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GSFullscreenAd implements GSAd {
	private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;

	public GSFullscreenAd(Context context, String appId) { }

	public void addListener(GSAdListener listener) { listeners.add(listener); }
	public boolean isAdReady() { return ready; }

	public void fetch() {
		main.post(() -> {
			ready = true;
			for (GSAdListener listener : listeners) listener.onFetchedAd(this);
		});
	}

	public void display() {
		ready = false;
		main.post(() -> {
			for (GSAdListener listener : listeners) listener.onAdDismissal(this);
		});
	}
}
