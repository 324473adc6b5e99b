/*
 * Banner adapter over the in-house AdView. loadAd and unloadAd create and drop the view on the UI
 * thread, and AdView delegate callbacks are relayed as loaded, failed and clicked events.
 * Analytics extras add the ad's content name and, for clicks, the last action name. A static
 * synchronized map holds custom properties per ad point name; ConcreteInterstitialAdAdapter reads
 * it too, and each new view is given the merged properties.
 */
package com.welronix.sauron.ads.adapters;

import android.view.View;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.sauron.concreteads.AdView;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.crashreport.Asserts;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Size;

import java.util.HashMap;
import java.util.Map;

public class ConcreteAdAdapter extends BannerAdAdapter implements AdView.Delegate {

	/**
	 * Keyed by ad point name; the null key holds properties for every ad point. Access is guarded
	 * by synchronizing on the map itself.
	 */
	private static HashMap<String, Map<String, String>> customProperties = new HashMap<String, Map<String, String>>();
	
	/**
	 * A null or empty map removes the entry, so an absent key means no custom properties.
	 */
	public static void setCustomPropertiesForAdPoint(Map<String,String> properties, String adPoint) {
		synchronized (customProperties) {
			if (properties == null || properties.size() == 0)
				customProperties.remove(adPoint);
			else
				customProperties.put(adPoint, properties);
		}
	}
	
	// Properties stored under the null key apply to every ad point; specific ones override them
	static Map<String,String> getCustomPropertiesForAdPoint(String adPoint) {
		synchronized (customProperties) {
			// Returns null when neither entry exists, and the stored map itself when only one of
			// them does.
			Map<String, String> properties = customProperties.get(adPoint);
			Map<String, String> universalProperties = customProperties.get(null);
			if (universalProperties != null) {
				if (properties == null)
					properties = universalProperties;
				else { 
					Asserts.CSAssert(properties != null && universalProperties != null);
					// A new map keeps the stored maps unchanged. Universal {a=1,b=2} with specific
					// {b=3} gives {a=1,b=3}.
					Map<String,String> combinedProperties = new HashMap<String, String>();
					combinedProperties.putAll(universalProperties);
					combinedProperties.putAll(properties);
					properties = combinedProperties;
				}
			}
				
			return properties;
		}
	}
	
	private AdView adView;
	private String adPointName;
	private Size adSize;
	
	public ConcreteAdAdapter(Dictionary params, AdPoint adPoint) {
		super(params, adPoint);
		// An adPoint value in params takes precedence over the ad point's own name.
		adPointName = params.getString("adPoint", null);
		if (adPointName == null)
			adPointName = adPoint.getAdPointName();
		
		// adSize stays null for a non-banner point and is passed unchanged to setAdContentSize.
		if (adPoint instanceof BannerAdPoint)
			adSize = ((BannerAdPoint) adPoint).getMaxBannerSize();
		else
			Log.w("ConcreteAdAdapter created for non-banner ad point: %s", adPoint);
	}
	
	@Override
	protected void loadAd() {
		// Properties are read at each load, so a later setCustomPropertiesForAdPoint call applies
		// from the next load.
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				adView = new AdView(adPointName);				
				adView.setAdContentSize(adSize);
				adView.setDelegate(ConcreteAdAdapter.this);
				adView.setProperties(getCustomPropertiesForAdPoint(adPointName));
				adView.requestAd();
			}
		});
	}

	@Override
	protected void unloadAd() {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				adView.setDelegate(null);
				adView = null;
			}
		});

	}

	@Override
	public String getType() {
		return "ConcreteAd";
	}

	@Override
	protected void loadFreshBannerAd() {
		Sauron.logV("CS ConcreteAd: refreshing ad");
		adView.requestAd();
	}

	@Override
	public void didReceiveAd(AdView view) {
		Sauron.logV("ConcreteAd: didReceiveAd");
		loadedAd();
	}

	@Override
	public void didNotReceiveAd(AdView view) {
		Sauron.logV("ConcreteAd: didNotReceiveAd");
		// A view with no parent was never placed, so it is dropped; a view that is already
		// attached is kept.
		if (view.getParent() == null) {
			// Did not receive the initial ad; discard the ad view
			unloadAd();
		}
		failedToLoadAd(null, false);
	}

	@Override
	public View getView() {
		return adView;
	}

	@Override
	public boolean shouldOpenAd(AdView view) {
		Sauron.logV("ConcreteAd: shouldOpenAd");
		adClicked();
		return true;
	}

	@Override
	public void didFinishShowingInterstitial(AdView view) {
		// Not used for banner ads
	}

	/**
	 * Written by adClicked(AdView, String) and reported only with the "Ad Clicked" event; it keeps
	 * the previous click's value until the next click.
	 */
	private String lastActionName;

	@Override
	public void adClicked(AdView view, String actionName) {
		this.lastActionName = actionName;
		adClicked();
	}

	@Override
	public Map<String, String> getExtraArgumentsForAnalytics(String event) {
		Map<String, String> data;
		// Without a view there is no content name, so no extras are returned.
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
