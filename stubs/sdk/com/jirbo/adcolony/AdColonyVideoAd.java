// Stand-in for AdColony's AdColonyVideoAd: ready when its zone was configured; a shown video starts and finishes.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd extends AdColonyAd {
	private final String zoneId;
	private AdColonyAdListener listener;

	public AdColonyVideoAd(String zoneId) { this.zoneId = zoneId; }

	public AdColonyVideoAd withListener(AdColonyAdListener adListener) { listener = adListener; return this; }

	public boolean isReady() {
		synchronized (AdColony.class) { return AdColony.zones.contains(zoneId); }
	}

	public void show() {
		listener.onAdColonyAdStarted(this);
		shown = true;
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdColonyAdAttemptFinished(this));
	}
}
