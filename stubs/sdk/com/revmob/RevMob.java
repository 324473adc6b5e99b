// Stand-in for the RevMob SDK (the ad points' marker class): banners and full-screen ads are received at once.
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revmob.ads.banner.RevMobBanner;
import com.revmob.ads.fullscreen.RevMobFullscreen;

public class RevMob {
	private static final RevMob session = new RevMob();

	/**
	 * The appId is ignored; RevMob uses it to identify the app.
	 */
	public static RevMob start(Activity activity, String appId) { return session; }
	public void setTestingMode(RevMobTestingMode mode) { }

	public RevMobBanner createBanner(Activity activity, RevMobAdsListener listener) {
		new Handler(Looper.getMainLooper()).post(listener::onRevMobAdReceived);
		return new RevMobBanner(activity);
	}

	public RevMobFullscreen createFullscreen(Activity activity, RevMobAdsListener listener) {
		new Handler(Looper.getMainLooper()).post(listener::onRevMobAdReceived);
		return new RevMobFullscreen(listener);
	}
}
