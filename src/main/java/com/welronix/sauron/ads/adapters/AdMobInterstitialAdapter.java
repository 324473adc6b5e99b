/*
 * Adapts an AdMob interstitial to the ad point's adapter lifecycle. Each loadAd call builds a
 * fresh InterstitialAd for the configured unit and sends a request filled from the user info. The
 * SDK listener callbacks map to loadedAd, failedToLoadAd, adClicked and the will/did show and hide
 * events.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class AdMobInterstitialAdapter extends InterstitialAdAdapter implements AdListener {

	private InterstitialAd adMobAd;

	private final String adUnitID;
	
	protected AdMobInterstitialAdapter(Dictionary data, AdPoint adPoint) {
		super(data, adPoint);
		adUnitID = data.getString("key");
	}

	@Override
	protected void showInterstitial() {
		if (adMobAd != null && adMobAd.isReady()) {
			willShowModalView();
			adMobAd.show();
			didShowModalView();
		} else {
			Sauron.logV("CS AdMob Interstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
	}

	@Override
	protected void loadAd() {
		Sauron.logV("CS AdMob Interstitial: Load Ad");
		if (adUnitID == null) {
			super.failedToLoadAd(null, true);
		} else {
			if (adMobAd != null) {
				// Detaches the old ad so its late callbacks cannot report on the new request.
				adMobAd.setAdListener(null);
			}
			adMobAd = new InterstitialAd(ConcreteApplication.getConcreteApplication(), adUnitID);
			adMobAd.setAdListener(this);
			AdRequest request = new AdRequest();
			AdMobAdapter.setupRequestWithUserInfo(request);
			adMobAd.loadAd(request);
		}
	}

	/**
	 * This string is in InterstitialAdPoint's video type list, so the ad counts as video when
	 * interstitials alternate.
	 */
	@Override
	public String getType() {
		return "AdMobInterstitial";
	}
	
	//-------------------------------------
	// AdListener methods
	//-------------------------------------

	@Override
	public void onDismissScreen(Ad ad) {
		Sauron.logV("CS AdMob Interstitial: Dismiss screen");
		super.willHideModalView();
		super.didHideModalView();
	}

	@Override
	public void onPresentScreen(Ad ad) {
		Sauron.logV("CS AdMob Interstitial: Present screen");
		super.willShowModalView();
		super.didShowModalView();
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Sauron.logV("CS AdMob Interstitial: Receive ad");
		super.loadedAd();
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		Sauron.logV("CS AdMob Interstitial: Failed to recieve ad");
		super.failedToLoadAd(errorCode, false);
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		Sauron.logV("CS AdMob Interstitial: Leave application");
		super.adClicked();
	}

}
