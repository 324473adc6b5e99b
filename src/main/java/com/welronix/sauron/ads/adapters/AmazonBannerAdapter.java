/*
 * Wraps an Amazon AdLayout as a banner for the ad framework. The constructor registers the app key
 * and picks an AdSize from the ad point's maximum size, loadAd builds the layout lazily, and
 * loadFreshBannerAd requests an ad on it. Amazon listener callbacks are relayed into the base
 * adapter's loaded, failed, clicked and modal-view notifications. unloadAd only drops the
 * reference, so the next load builds a new layout.
 */
package com.welronix.sauron.ads.adapters;

import android.view.Gravity;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

public class AmazonBannerAdapter extends BannerAdAdapter implements AdListener {
	
	/**
	 * Created by loadAd and cleared by unloadAd; null means no layout exists yet.
	 */
	AdLayout bannerView;
	AdSize bannerSize;
	
	protected AmazonBannerAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint);
		AdRegistration.setAppKey(params.getString("appID"));
		BannerAdPoint point = ((BannerAdPoint)adPoint);
		Size size = point.getMaxBannerSize();
		// Sizes are in dp, so each threshold is scaled by density. At density 2.0 with a max size
		// of 1500x200, 1456 <= 1500 and 180 <= 200 pick 728x90. At density 1.0, 700x100 fails 728
		// but fits 600x90, and 1100x60 fails both 90-high sizes and gets 1024x50.
		float density = ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density;
		// Pick the largest Amazon banner size that fits the ad point
		if (size.width>=(728*density) && size.height>=(90*density)) AmazonBannerAdapter.this.bannerSize = AdSize.SIZE_728x90;
		else if (size.width>=(600*density) && size.height>=(90*density)) AmazonBannerAdapter.this.bannerSize = AdSize.SIZE_600x90;		
		else if (size.width>=(1024*density)) AmazonBannerAdapter.this.bannerSize = AdSize.SIZE_1024x50;
		else if (size.width>=(320*density)) AmazonBannerAdapter.this.bannerSize = AdSize.SIZE_320x50;		
		else AmazonBannerAdapter.this.bannerSize = AdSize.SIZE_300x50;
	}

	@Override
	protected void unloadAd() {
		bannerView = null;
	}
	
	@Override
	protected void loadFreshBannerAd() {
		// With no layout, loadAd creates one and calls back here; bannerView is then non-null, so
		// the second pass takes the else branch and the recursion ends after one round.
		if (bannerView==null) loadAd(); else {
			AdTargetingOptions adOptions = new AdTargetingOptions();
			bannerView.loadAd(adOptions);			
		}
	}

	@Override
	protected void loadAd() {
		if (bannerView==null) {
			bannerView = new AdLayout(ConcreteApplication.getConcreteApplication(), bannerSize);
			float density = ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density;
			// Pixel size of the chosen ad, e.g. 320x50 at density 1.5 gives 480x75, anchored
			// bottom-centre.
			android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams((int)(bannerSize.getWidth()*density), (int)(bannerSize.getHeight()*density), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
			bannerView.setLayoutParams(params);
			// The listener is set before the first request so onAdLoaded and onAdFailedToLoad
			// reach this adapter.
			bannerView.setListener(this);
			loadFreshBannerAd();
		}
	}

	@Override
	public String getType() {
		return "Amazon";
	}

	@Override
	protected View getView() {	
		return bannerView;
	}
	
	@Override
	public void onAdCollapsed(AdLayout view) {
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onAdExpanded(AdLayout view) {
		// Expansion counts as a click and is then reported as a modal view shown; collapse reports
		// both hide phases.
		adClicked();
		willShowModalView();
		didShowModalView();		
	}

	@Override
	public void onAdFailedToLoad(AdLayout view, AdError error) {
		failedToLoadAd(error, false);		
	}

	@Override
	public void onAdLoaded(AdLayout view, AdProperties properties) {
		loadedAd();
	}
}
