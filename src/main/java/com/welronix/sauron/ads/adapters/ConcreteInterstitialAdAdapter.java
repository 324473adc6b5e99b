/*
 * Interstitial adapter over the in-house AdView. loadAd builds and requests the view on the UI
 * thread, using the custom properties kept by ConcreteAdAdapter, and showInterstitial displays
 * that view as an interstitial. The showing flag lets didNotReceiveAd mean a close while the ad is
 * shown and a load failure otherwise. Click and analytics handling match the banner adapter.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;

import java.util.HashMap;
import java.util.Map;

public class ConcreteInterstitialAdAdapter extends InterstitialAdAdapter implements AdView.Delegate {

	private String adPointName;
	private AdView adView;
	
	protected ConcreteInterstitialAdAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint, false);
		// Read with no default; a missing value falls back to the ad point's own name.
		adPointName = params.getString("adPoint");
		if (adPointName == null)
			adPointName = adPoint.getAdPointName();
	}

	@Override
	protected void loadAd() {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				adView = new AdView(adPointName);
				adView.setDelegate(ConcreteInterstitialAdAdapter.this);
				adView.setProperties(ConcreteAdAdapter.getCustomPropertiesForAdPoint(adPointName));
				adView.requestAd();
			}
		});
	}

	@Override
	public String getType() {
		return "ConcreteAdInterstitial";
	}
	
	/**
	 * True from showInterstitial until a hide is reported.
	 */
	private boolean showing;
	@Override
	protected void showInterstitial() {
		willShowModalView();
		showing = true;
		// didShowModalView is reported right after the display call returns, not from a callback.
		adView.displayAdAsInterstitial();
		didShowModalView();
	}

	@Override
	public void didReceiveAd(AdView view) {
		Sauron.logV("ConcreteAdInterstitial: didReceiveAd");
		loadedAd();
	}

	@Override
	public void didNotReceiveAd(AdView view) {
		// While shown, a missing ad ends the modal sequence instead of reporting a load failure.
		if (showing) {
			willHideModalView();
			didHideModalView();
			showing = false;
		} else {
			Sauron.logV("ConcreteAdInterstitial: didNotReceiveAd");
			failedToLoadAd(null, false);
		}
	}

	@Override
	public boolean shouldOpenAd(AdView view) {
		adClicked();
		return true;
	}

	@Override
	public void didFinishShowingInterstitial(AdView view) {
		willHideModalView();
		didHideModalView();
		// Cleared so that a later didNotReceiveAd is treated as a load failure.
		showing = false;
	}

	private String lastActionName;

	@Override
	public void adClicked(AdView view, String actionName) {
		this.lastActionName = actionName;
		adClicked();
	}

	@Override
	public Map<String, String> getExtraArgumentsForAnalytics(String event) {
		Map<String, String> data;
		if (adView != null) {
			data = new HashMap<String, String>();
			data.put("adContentName", adView.getAdName());
			if ("Ad Clicked".equals(event))
				data.put("actionName", lastActionName);
		} else
			data = null;
		return data;
	}

}
