/*
 * Adapts a Flurry full-screen ad space to the interstitial base class by turning Flurry's listener
 * callbacks into the base class's load, click and modal-view notifications. The constructor sets
 * up Flurry and registers this object as the Flurry listener, and loadAd and showInterstitial then
 * fetch and display the configured ad space. The open and close callbacks bracket the ad on
 * screen: opening starts listening for app resume and closing stops it, so a resume that arrives
 * before Flurry reports the close still ends the modal view.
 */
package com.welronix.sauron.ads.adapters;

import android.widget.FrameLayout;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

@SuppressWarnings("deprecation")
public class FlurryInterstitialAdapter extends InterstitialAdAdapter implements FlurryAdListener {

	private String adSpaceName;

	protected FlurryInterstitialAdapter(Dictionary networkDictionary, AdPoint point) {
		// Flurry must be initialized with the application before this adapter fetches or displays
		// any ad.
		super(networkDictionary, point, true);
		FlurryAds.initializeAds(ConcreteApplication.getConcreteApplication());
		
		this.adSpaceName = networkDictionary.getString("adSpace");
		FlurryAds.setAdListener(this);
	}
	
	@Override
	protected void resumedBeforeClose() {
		// The app came back before Flurry sent a close callback, so the normal close path runs
		// here with no ad space name; onAdClosed ignores its argument.
		onAdClosed(null);
	}
	
	@Override
	protected void showInterstitial() {
		FrameLayout adContainer = new FrameLayout(ConcreteApplication.getConcreteApplication());
		// Each call builds its own container; the ad is looked up only by the ad space name read
		// from the "adSpace" key.
		FlurryAds.displayAd(ConcreteApplication.getConcreteApplication(), this.adSpaceName, adContainer);
	}
	
	@Override
	protected void loadAd() {
		FrameLayout adContainer = new FrameLayout(ConcreteApplication.getConcreteApplication());
		FlurryAds.fetchAd(ConcreteApplication.getConcreteApplication(), this.adSpaceName, adContainer, FlurryAdSize.FULLSCREEN);
	}
	
	@Override
	public String getType() {
		return "FlurryInterstitial";
	}

	@Override
	public void onAdClicked(String adSpace) {
		adClicked();
	}

	@Override
	public void onAdClosed(String adSpace) {
		// The resume listener is stopped first so resumedBeforeClose cannot run the hide sequence
		// again after this close.
		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onAdOpened(String adSpace) {
		didShowModalView();
		listenForAppResume();
	}

	@Override
	public void onApplicationExit(String adSpace) {
	}

	@Override
	public void onRenderFailed(String adSpace) {
		failedToLoadAd(null, false);
	}

	@Override
	public void onVideoCompleted(String adSpace) {
	}

	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
		// Only the "will show" half is reported here; the matching didShowModalView comes from
		// onAdOpened. Returning true always lets Flurry go ahead with display.
		willShowModalView();
		return true;
	}

	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
		failedToLoadAd(null, false);
	}

	@Override
	public void spaceDidReceiveAd(String adSpace) {
		loadedAd();
	}

	@Override
	public void onRendered(String adSpace) {
	}
}
