/*
 * Shows Greystripe banners through the banner base class, choosing between a leaderboard view and
 * a mobile banner view from a configured or derived pixel size. The constructor fixes the app key,
 * checks whether the screen is large enough for leaderboards and settles the width and height.
 * loadAd builds the Greystripe view the first time and asks it to refresh on every call.
 * Greystripe callbacks are forwarded as load results, clicks, and show or hide of the expanded ad.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;
import android.widget.FrameLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSLeaderboardAdView;
import com.greystripe.sdk.GSMobileBannerAdView;
import com.greystripe.sdk.GSSdkInfo;

public class GreystripeAdapter extends BannerAdAdapter implements GSAdListener {

	private int w;
	private int h;
	private String key;
	private GSAd ad;
	private View adView;
	/**
	 * True when either screen dimension is at least 1024; this gates only the 728x90 default, not
	 * a size given in the configuration.
	 */
	private boolean supportsLeaderboardBanners;
	
	protected GreystripeAdapter(Dictionary networkDictionary, AdPoint point) {
		super(networkDictionary, point);
		if(Sauron.shouldLoadSampleAds()) {
			this.key = "GREYSTRIPE_SAMPLE_APP_ID";
			Sauron.logV("Greystripe test ID for this device is: " + GSSdkInfo.getHashedDeviceId(ConcreteApplication.getConcreteApplication()));
		} else {
			this.key = networkDictionary.getString("key");
		}
		// This must be set before getDefaultAdSize runs on the next line, since that method reads
		// it.
		this.supportsLeaderboardBanners = (Director.screenSize.width >= 1024 || Director.screenSize.height >= 1024);
		// A configured "adSize" is used when present; otherwise the default for the ad point's
		// maximum banner size is used.
		Size adSize = new Size(PropertyListFetcher.convertToSize(networkDictionary.get("adSize"), getDefaultAdSize((BannerAdPoint) point)));
		this.w = (int) adSize.width;
		this.h = (int) adSize.height;
	}
	
	/**
	 * Picks the largest standard size that fits inside the point's maximum banner size and falls
	 * back to 320x50. For a 800x120 maximum this gives 728x90 on a leaderboard-capable screen and
	 * 640x100 otherwise; a 300x40 maximum still gives 320x50.
	 */
	private Size getDefaultAdSize(BannerAdPoint point) {
		Size maxSize = point.getMaxBannerSize();
		if (this.supportsLeaderboardBanners && maxSize.width >= 728 && maxSize.height >= 90)
			return new Size(728, 90);
		else if (maxSize.width >= 640 && maxSize.height >= 100)
			return new Size(640, 100);
		else if (maxSize.width >= 480 && maxSize.height >= 75)
			return new Size(480, 75);
		else
			return new Size(320, 50);
	}
	
	@Override
	protected void loadFreshBannerAd() {
		// A fresh banner is just another refresh of the same view.
		loadAd();
	}
	
	@Override
	protected void unloadAd() {
		
	}
	
	@Override
	protected void loadAd() {
		// The Greystripe view is created once and then reused, so a later change to the size
		// fields has no effect on the view.
		if(ad == null) {
			if(key == null)  {
				// A missing key is reported with the second argument true; a failed fetch reported
				// by Greystripe passes false.
				failedToLoadAd(null, true);
				return;
			}
			// Both dimensions must reach leaderboard size to select the leaderboard view, so a
			// configured 640x90 gets a mobile banner.
			if (this.w >= 728 && this.h >= 90) {
				GSLeaderboardAdView leaderboard = new GSLeaderboardAdView(ConcreteApplication.getConcreteApplication(), this.key);
				ad = leaderboard;
				adView = leaderboard;
			} else {
				GSMobileBannerAdView banner = new GSMobileBannerAdView(ConcreteApplication.getConcreteApplication(), this.key);
				ad = banner;
				adView = banner;
			}
			adView.setLayoutParams(new FrameLayout.LayoutParams(w, h));
			ad.addListener(this);
		}
		// Runs on every call, including the first, so creating the view always also starts its
		// first fetch.
		if (ad instanceof GSLeaderboardAdView) {
			((GSLeaderboardAdView) ad).refresh();
		}
		else {
			((GSMobileBannerAdView) ad).refresh();	
		}	
	}
	
	@Override
	public View getView() {
		return adView;
	}
	
	@Override
	public String getType() {
		return "Greystripe";
	}

	@Override
	public void onAdClickthrough(GSAd ad) {
		adClicked();
	}

	@Override
	public void onAdDismissal(GSAd ad) {

	}

	@Override
	public void onFailedToFetchAd(GSAd ad, GSAdErrorCode error) {
		Sauron.logV("CSGreystripeAdapter: Failed to load: "+error.toString());
		failedToLoadAd(error, false);
	}

	@Override
	public void onFetchedAd(GSAd ad) {
		loadedAd();
	}

	@Override
	public void onAdCollapse(GSAd ad) {
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onAdExpansion(GSAd ad) {
		// Expansion counts as a click and opens the modal view; onAdCollapse closes it.
		adClicked();
		willShowModalView();
		didShowModalView();
	}

}
