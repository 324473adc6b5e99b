/*
 * Loads and shows an InMobi interstitial for the interstitial base class and also answers the
 * LoadAdListener polling calls. Each loadAd makes a new interstitial and resets the notified flag
 * and the poll counter. The notified flag makes sure that only one result is reported per load,
 * whether it comes from InMobi's callbacks, a poll that finds the ad ready, or the poll limit
 * running out.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.inmobi.androidsdk.IMAdInterstitial;
import com.inmobi.androidsdk.IMAdInterstitialListener;
import com.inmobi.androidsdk.IMAdRequest;

public class InMobiInterstitialAdapter extends InterstitialAdAdapter implements IMAdInterstitialListener, LoadAdListener {
	
	private IMAdInterstitial interstitial;
	/**
	 * Set once a load result has been reported for the current interstitial; loadAd clears it.
	 */
	private boolean notified;
	/**
	 * Counts polls without a result; it is reset when a load starts and when a result is reported.
	 */
	private int timeout;
	private String appID;
	private IMAdRequest request;

	protected InMobiInterstitialAdapter(Dictionary networkDictionary,
			AdPoint point) {
		super(networkDictionary, point, false);
		this.appID = networkDictionary.getString("appID");
		this.request = new IMAdRequest();
		InMobiBannerAdapter.setupRequestWithUserInfo(this.request);
	}

	@Override
	protected void showInterstitial() {
		// Showing with no ready ad still sends the full show and hide sequence, so a caller
		// waiting for the modal view to close is not left waiting.
		if (interstitial.getState() != IMAdInterstitial.State.READY) {
			Sauron.logV("CS InMobiInterstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
			return;
		}
		interstitial.show();
	}
	
	@Override
	public boolean isAdLoaded() {
		return interstitial.getState() == IMAdInterstitial.State.READY;
	}
	
	@Override
	public boolean shouldNotifyAdLoaded() {
		// Only the first call per load returns true, and it also stops later polls.
		if (notified)
			return false;
		notified = true;
		return true;
	}
	
	@Override
	public boolean shouldContinueChecking() {
		if (notified)
			return false;
		
		// The twentieth poll without a result reports failure and stops; polls one to nineteen
		// return true.
		if (++timeout >= 20) {
			notified = true;
			timeout = 0;
			super.failedToLoadAd(null, false);
			return false;
		} else
			return true;
	}
	
	@Override
	protected void loadAd() {
		// A new interstitial is made for each load, so state left from an earlier ad does not
		// carry over.
		interstitial = new IMAdInterstitial(ConcreteApplication.getConcreteApplication(), appID);
		interstitial.setIMAdInterstitialListener(this);
		notified = false;
		timeout = 0;
		interstitial.loadNewAd(request);
	}

	@Override
	public String getType() {
		return "InMobiInterstitial";
	}
	
	@Override
	public void onAdRequestFailed(IMAdInterstitial adInterstitial,
			IMAdRequest.ErrorCode errorCode) {
		Sauron.logV("CS InMobi Interstitial: request failed error code = "+errorCode);
		// Setting notified stops polling, so the poll timeout cannot report a second failure.
		notified = true;
		timeout = 0;
		super.failedToLoadAd(errorCode, errorCode == IMAdRequest.ErrorCode.INVALID_APP_ID);
	}

	@Override
	public void onAdRequestLoaded(IMAdInterstitial adInterstitial) {
		notified = true;
		timeout = 0;
		super.loadedAd();
	}

	@Override
	public void onDismissAdScreen(IMAdInterstitial adInterstitial) {
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onLeaveApplication(IMAdInterstitial adInterstitial) {
		
	}

	@Override
	public void onShowAdScreen(IMAdInterstitial adInterstitial) {
		willShowModalView();
		didShowModalView();
	}
	
}
