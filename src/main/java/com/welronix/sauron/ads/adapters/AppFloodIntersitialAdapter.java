/*
 * Shows AppFlood full-screen ads as interstitials. loadAd only checks the SDK connection,
 * showInterstitial takes over AppFlood's event delegate for the duration of the ad, and onClose
 * hands it back. The constructor passes true to the base class and showInterstitial calls
 * listenForAppResume, so resumedBeforeClose runs if the app resumes while the ad is still open.
 */
package com.welronix.sauron.ads.adapters;

import com.appflood.AppFlood;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;

import org.json.JSONObject;

public class AppFloodIntersitialAdapter extends InterstitialAdAdapter
		implements AppFlood.AFEventDelegate {
	/**
	 * Delegate installed before this adapter's show, restored in onClose; null until the first
	 * connected show.
	 */
	private AppFlood.AFEventDelegate previousEventDelegate = null;

	protected AppFloodIntersitialAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint, true);
		AppFlood.initialize(ConcreteApplication.getConcreteApplication(),
				params.getString("appKey"), params.getString("secretKey"), 0xff);
	}

	@Override
	protected void resumedBeforeClose() {
		// Re-shows the ad while connected; otherwise ends it as if the ad had closed.
		if (AppFlood.isConnected())
			AppFlood.showFullScreen(ConcreteApplication
					.getConcreteApplication());
		else
			onClose(null);
	}

	@Override
	protected void showInterstitial() {
		if (!AppFlood.isConnected()) {
			Sauron.logV("CS AppFloodInterstitial: showInterstitial called when no interstitial ready!");

			// Without a connection the whole show/hide sequence is reported at once, so callers
			// waiting on it still complete.
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
			return;
		}
		// Saved before replacing so onClose can put the earlier delegate back.
		previousEventDelegate = AppFlood.getEventDelegate();
		AppFlood.setEventDelegate(this);
		willShowModalView();
		AppFlood.showFullScreen(ConcreteApplication.getConcreteApplication());
		didShowModalView();
		listenForAppResume();
	}

	@Override
	protected void loadAd() {
		if (!AppFlood.isConnected())
			failedToLoadAd(null, false);
		else
			loadedAd();
	}

	@Override
	public String getType() {
		return "AppFloodInterstitial";
	}

	@Override
	public void onClick(JSONObject arg0) {
		adClicked();
	}

	@Override
	public void onClose(JSONObject arg0) {
		// Resume listening stops first so resumedBeforeClose cannot re-show the ad after it has
		// closed.
		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
		if (previousEventDelegate != null)
			AppFlood.setEventDelegate(previousEventDelegate);
	}

	@Override
	public void onFinish(boolean arg0, int arg1) {
	}

}
