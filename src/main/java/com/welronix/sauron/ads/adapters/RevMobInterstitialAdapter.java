/*
 * Shows RevMob full-screen ads as interstitials. loadAd creates the full-screen object, and the
 * listener callbacks report whether the load succeeded or failed. Showing the ad starts listening
 * for the app to resume; a dismissal, a counted click or that resume then runs the hide callbacks.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.ads.fullscreen.RevMobFullscreen;

public class RevMobInterstitialAdapter extends InterstitialAdAdapter implements RevMobAdsListener {
	private RevMob revmob;
	private RevMobFullscreen fullscreen;

	protected RevMobInterstitialAdapter(Dictionary data, AdPoint adPoint){
		super(data, adPoint, false);
		revmob = RevMob.start(ConcreteApplication.getConcreteApplication(), data.getString("appID"));
	}

	@Override
	protected void resumedBeforeClose() {
		dismissed();
	}
	@Override
	protected void showInterstitial() {
		willShowModalView();
		fullscreen.show();
		listenForAppResume();
	}

	@Override
	protected void loadAd() {
		fullscreen = revmob.createFullscreen(ConcreteApplication.getConcreteApplication(), this);
	}

	@Override
	public String getType() {
		return "RevMobInterstitial";
	}

	public void onRevMobAdClicked() {
		// Clicks within 100 ms of the last counted one are ignored. lastClickedTime starts at 0,
		// so the first click always counts, and a counted click is also treated as closing the ad.
		if (System.currentTimeMillis() > lastClickedTime+CLICK_WAIT_MILLIS){
			adClicked();
			lastClickedTime = System.currentTimeMillis();
			dismissed();
		}
	}

	public void onRevMobAdDismiss() {
		dismissed();
	}

	private void dismissed() {
		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
	}

	public void onRevMobAdDisplayed() {
		didShowModalView();
	}

	public void onRevMobAdNotReceived(String error) {
		failedToLoadAd(error, false);
	}

	public void onRevMobAdReceived() {
		loadedAd();
	}

	private long lastClickedTime;
	private static final long CLICK_WAIT_MILLIS = 100;
}
