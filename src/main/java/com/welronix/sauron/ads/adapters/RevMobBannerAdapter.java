/*
 * Shows RevMob banner ads in a banner ad point, sized to the point's maximum banner size trimmed
 * to a 6:1 shape. loadAd creates a fresh banner view each time. The RevMob listener callbacks
 * report success, failure and clicks to the base adapter, and report display and dismissal as a
 * modal show and hide.
 */
package com.welronix.sauron.ads.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.LinearLayout;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.RevMobTestingMode;
import com.revmob.ads.banner.RevMobBanner;

public class RevMobBannerAdapter extends BannerAdAdapter implements RevMobAdsListener {

	private RevMob revmob;
	private RevMobBanner bannerView;
	private Runnable invalidateOnFocus;

	protected RevMobBannerAdapter(Dictionary data, AdPoint adPoint){
		super(data, adPoint);
		revmob = RevMob.start(ConcreteApplication.getConcreteApplication(), data.getString("appID"));
		size = ((BannerAdPoint)adPoint).getMaxBannerSize();
		// Keeps a 6:1 width-to-height ratio: a 728 by 90 point is wider than 6:1, so its width
		// becomes 540, while a 320 by 100 point gets a height of 320/6, about 53.
		if (size.width/size.height > 6) {
			size.width = 6*size.height;
		} else {
			size.height = size.width/6;
		}
		if (Sauron.shouldLoadSampleAds()) {
			revmob.setTestingMode(RevMobTestingMode.WITH_ADS);
		}
	}
	
	private Size size;

	@Override
	protected void unloadAd() {
		if (invalidateOnFocus != null) {
			ConcreteApplication.getConcreteApplication().removeRunnableListener(invalidateOnFocus);
			invalidateOnFocus = null;
		}
		bannerView = null;
	}

	@Override
	protected void loadFreshBannerAd() {
		loadAd();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void loadAd() {
		// Each load replaces bannerView; whether it succeeded is known only through
		// onRevMobAdReceived or onRevMobAdNotReceived.
		bannerView = revmob.createBanner(ConcreteApplication.getConcreteApplication(), this);
		bannerView.setLayoutParams(new LinearLayout.LayoutParams((int)size.width,(int) size.height));
	}

	@Override
	public String getType() {
		return "RevMobBanner";
	}

	@Override
	protected View getView() {
		return bannerView;
	}
	
	@Override
	public void onRevMobAdClicked() {
		adClicked();
	}
	@Override
	public void onRevMobAdDismiss() {
		willHideModalView();
		didHideModalView();
	}
	@Override
	public void onRevMobAdDisplayed() {
		willShowModalView();
		didShowModalView();
	}
	@Override
	public void onRevMobAdNotReceived(String error) {
		failedToLoadAd(error, false);
	}
	@Override
	public void onRevMobAdReceived() {
		loadedAd();
	}
}
