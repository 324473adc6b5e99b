/*
 * Wraps the AdColony video SDK as an interstitial adapter. The first instance configures the SDK
 * with every AdColony zone found across all ad points. Each instance then holds one
 * AdColonyVideoAd for its zone, reuses it until it has been shown, and polls its readiness through
 * the LoadAdListener callbacks, failing after a set number of polls. SDK callbacks become will/did
 * show and hide events. Because it always asks to override, an InterstitialAdPoint can keep it
 * after a failure and show it later once it is ready.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdColonyAdapter extends InterstitialAdAdapter implements LoadAdListener, AdColonyAdListener {

	/**
	 * Shared by all instances and set as soon as configuration starts, so the configure step runs
	 * at most once per process, whatever its outcome.
	 */
	private static boolean adColonyConfigured = false;

	private AdColonyVideoAd ad;
	private String zoneID;

	/**
	 * Number of polls allowed before a load counts as failed, taken from the "timeout" entry with
	 * a default of 10.
	 */
	private int timeout;

	private int timeoutCounter;

	static {
		// Registered once when the class loads, so the SDK pauses and resumes with the app however
		// many adapters exist.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

			@Override
			public void run() {
				AdColony.pause();
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {

			@Override
			public void run() {
				AdColony.resume(ConcreteApplication.getConcreteApplication());
			}
		});
	}

	protected AdColonyAdapter(Dictionary data, AdPoint adPoint) {
		super(data, adPoint, true);
		if (!adColonyConfigured) {
			configureAdColony(data);
		}

		// Sample mode uses the placeholder zone; otherwise the zone comes from this ad's own
		// config, and a missing one makes loadAd fail.
		if (Sauron.shouldLoadSampleAds()) {
			zoneID = "YOUR_ADCOLONY_ZONE_ID";
		} else if (adColonyConfigured) {
			zoneID = data.getString("zoneID");
		}
		timeout = PropertyListFetcher.convertToInt(data.get("timeout"), 10);
	}

	private void configureAdColony(Dictionary config) {
		if (!adColonyConfigured) {
			adColonyConfigured = true;
			String appVersion = ConcreteApplication.getConcreteApplication().getVersionName();
			AppInstanceInfo.StoreType storeType = AppInstanceInfo.getStore();
			// Every store other than Amazon is reported as Google.
			if (storeType != AppInstanceInfo.StoreType.AMAZON) {
				storeType = AppInstanceInfo.StoreType.GOOGLE;
			}
			String storeName = storeType.getStoreName();
			String versionOptions = String.format("version:%s,store:%s", new Object[] { appVersion, storeName });
			if (Sauron.shouldLoadSampleAds()) {
				AdColony.configure(ConcreteApplication.getConcreteApplication(), versionOptions, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
			} else {
				String appID = config.getString("appID");
				if (appID != null) {
					Dictionary adsConfig = Sauron.getConfig();
					if (adsConfig != null) {
						// Collect every AdColony zone configured in any ad point
						Dictionary adPoints = adsConfig.getDictionary("adPoints", true);
						List<String> zoneIDs = new ArrayList<String>();
						// Zones are gathered from all ad points, not just this one, because
						// configure runs only once and is handed every zone in that single call;
						// duplicates are skipped.
						for (String key : adPoints.keySet()) {
							// Reuses the parameter for each ad point's config; appID was already
							// read from the original.
							config = adPoints.getDictionary(key, false);
							if (config != null) {
								List<Object> adConfigList = Collections.<Object>singletonList(config.getDictionary("configs", false)); // AdPoint keeps one dictionary {databaseID: config}
								if (adConfigList != null) {
									for (Object object : adConfigList) {
										if (object instanceof Dictionary) {
											Dictionary smartAdDict = (Dictionary)object;
											for (String adName : smartAdDict.keySet()) {
												Dictionary adConfig = smartAdDict.getDictionary(adName);
												// The empty default keeps equals from failing on
												// configs that have no type, and only entries of
												// type "adcolony" contribute a zone.
												if (adConfig.getString("type", "").equals(getType())) {
													String zone = adConfig.getString("zoneID", null);
													if (zone != null && !zoneIDs.contains(zone)) {
														zoneIDs.add(zone);
													}
												}
											}
										}
									}
								}
							}
						}
						AdColony.configure(ConcreteApplication.getConcreteApplication(), versionOptions, appID, zoneIDs.toArray(new String[zoneIDs.size()]));
					}
				}
			}
		}
	}

	@Override
	protected void showInterstitial() {
		willShowModalView();
		if (ad != null) {
			ad.show();
		}
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {
		// If no started callback came, did-show is posted here so listeners still see a complete
		// show/hide sequence.
		if (ad.notShown()) {
			didShowModalView();
		}
		willHideModalView();
		didHideModalView();
		// An ad that was not shown is kept, so the next loadAd reuses it instead of building a new
		// one.
		if (ad.shown()) {
			ad = null;
		}
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd adColonyAd) {
		didShowModalView();
	}

	@Override
	protected void loadAd() {
		if (zoneID == null) {
			failedToLoadAd(new RuntimeException("Zone ID or App ID not supplied."), true);
		} else {
			if (ad == null) {
				ad = new AdColonyVideoAd(zoneID).withListener(this);
			}
			// A reused ad may already be ready and is reported at once; otherwise polling starts
			// with this object as the listener, passing 1000.
			if (ad.isReady()) {
				loadedAd();
			} else {
				timeoutCounter = 0;
				listenForLoad(this, 1000);
			}
		}
	}

	@Override
	public boolean isAdLoaded() {
		return ad != null && ad.isReady();
	}

	@Override
	public boolean shouldNotifyAdLoaded() {
		timeoutCounter = 0;
		return true;
	}

	@Override
	public boolean shouldContinueChecking() {
		if (ad != null) {
			timeoutCounter++;
			// With the default timeout of 10, the tenth poll that is still not ready reports
			// failure and stops polling; a timeout of 0 or less fails on the first poll.
			if (timeoutCounter >= timeout) {
				timeoutCounter = 0;
				super.failedToLoadAd(new RuntimeException("The ad failed to load in a timely manner."), false);
				return false;
			}
			return true;
		}
		// With no ad object there is nothing to wait for, so the load fails at once.
		timeoutCounter = 0;
		super.failedToLoadAd(new RuntimeException("The ad failed to load in a timely manner."), false);
		return false;
	}

	@Override
	protected boolean shouldOverrideCurrentAdIfAvailable() {
		return true;
	}

	@Override
	protected boolean isAvailableForOverride(boolean forDisplay) {
		// Readiness alone decides availability; the event is logged only when the point is about
		// to display the ad.
		boolean available = ad != null && ad.isReady();
		if (available && forDisplay) {
			Analytics.logEvent("AdColony - Ad Shown After Failure");
		}
		return available;
	}

	@Override
	public String getType() {
		return "adcolony";
	}

}
