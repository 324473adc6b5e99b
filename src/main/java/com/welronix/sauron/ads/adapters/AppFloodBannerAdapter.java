/*
 * Wraps an AppFlood banner view. The constructor initializes the SDK with keys from params,
 * installs itself as AppFlood's event delegate and picks one of two banner type codes from the ad
 * point's maximum size. loadAd reports failure when AppFlood is not connected; otherwise it
 * creates a new view and reports success at once, without waiting for an SDK callback.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;

import com.appflood.AFBannerView;
import com.appflood.AppFlood;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;

import org.json.JSONObject;

public class AppFloodBannerAdapter extends BannerAdAdapter implements
		AppFlood.AFEventDelegate {

	private AFBannerView bannerView;
	/**
	 * Passed to the AFBannerView constructor: 16 when the max size is at least 790x70, otherwise
	 * 17, so 800x60 gets 17 because its height is too small.
	 */
	private int bannerSize;

	protected AppFloodBannerAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint);
		AppFlood.initialize(ConcreteApplication.getConcreteApplication(),
				params.getString("appKey"), params.getString("secretKey"), 0xff);
		AppFlood.setEventDelegate(this);
		Size size = ((BannerAdPoint) adPoint).getMaxBannerSize();
		// Use the large banner type only when the ad point has room for it
		if (size.width >= 790 && size.height >= 70)
			bannerSize = 16;
		else
			bannerSize = 17;
	}

	@Override
	protected void unloadAd() {
		bannerView = null;
	}

	@Override
	protected void loadFreshBannerAd() {
		// A refresh replaces the view with a new one through loadAd.
		loadAd();
	}

	@Override
	protected void loadAd() {
		if (!AppFlood.isConnected())
			failedToLoadAd(null, false);
		else {
			bannerView = new AFBannerView(
					ConcreteApplication
							.getConcreteApplication(), bannerSize);
			loadedAd();
		}
	}

	@Override
	public String getType() {
		return "AppFloodBanner";
	}

	@Override
	protected View getView() {
		return bannerView;
	}

	@Override
	public void onClick(JSONObject arg0) {
		// Clicks arriving through the delegate are counted as ad clicks.
		adClicked();
	}

	@Override
	public void onClose(JSONObject arg0) {
	}

	@Override
	public void onFinish(boolean arg0, int arg1) {
	}

}
