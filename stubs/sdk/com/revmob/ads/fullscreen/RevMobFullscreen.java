// Stand-in for the RevMob SDK's RevMobFullscreen: a shown ad is displayed and dismissed.
package com.revmob.ads.fullscreen;

import android.os.Handler;
import android.os.Looper;

import com.revmob.RevMobAdsListener;

public class RevMobFullscreen {
	private final RevMobAdsListener listener;

	public RevMobFullscreen(RevMobAdsListener listener) { this.listener = listener; }

	/**
	 * Dismisses at once; in RevMob the user closes the ad.
	 */
	public void show() {
		listener.onRevMobAdDisplayed();
		new Handler(Looper.getMainLooper()).post(listener::onRevMobAdDismiss);
	}
}
