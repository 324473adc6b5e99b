package com.welronix.sauron.ads;

import com.welronix.sauron.Sauron;
import com.welronix.util.Dictionary;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A InterstitialAdPoint represents a visible area in the app that displays
 * interstitial advertisements.
 */
public class InterstitialAdPoint extends AdPoint {

	// -------------------------------------
	// Notification names
	// -------------------------------------

	public static final String AD_DID_SHOW_NOTIFICATION = "CSInterstitialAdDidShow";
	public static final String AD_WILL_SHOW_NOTIFICATION = "CSInterstitialAdWillShow";
	public static final String AD_DID_HIDE_NOTIFICATION = "CSInterstitialAdDidHide";
	public static final String AD_WILL_HIDE_NOTIFICATION = "CSInterstitialAdWillHide";

	// -------------------------------------
	// Instance Variables
	// -------------------------------------

	private boolean isShowingInterstitial;
	private boolean loadNewInterstitialWhenDone;
	private boolean alternateInterstitials;
	private boolean previousInterstitialWasVideo;
	private boolean otherTypeFailed;

	private InterstitialAdAdapter overrideAdapter;

	private static List<String> videoTypes = Arrays.asList(
		"AdMobInterstitial",
		"adcolony",
		"MillennialInterstitial",
		"Vungle",
		"FlurryInterstitial");

	private static boolean isVideoInterstitial(String type) {
		return videoTypes.contains(type);
	}

	// -------------------------------------
	// Constructor
	// -------------------------------------

	public InterstitialAdPoint(String id) {
		super(id);
	}

	@Override
	protected void doInitWithConfigurationData(Dictionary data) {
		super.doInitWithConfigurationData(data);

		Dictionary applicationConfiguration = Sauron.getAppConfig() == null ? Dictionary.EMPTY_DICTIONARY : Sauron.getAppConfig();
		Dictionary adPointSpecificSettings = data.getDictionary("settings");
		if (adPointSpecificSettings == null) {
			adPointSpecificSettings = applicationConfiguration;
		}
		// A per-point "settings" dictionary wins; the app-wide value is only the fallback default.
		alternateInterstitials = adPointSpecificSettings.getBoolean("alternateInterstitials", applicationConfiguration.getBoolean("alternateInterstitials", false));
		if (alternateInterstitials) {
			int videoCount = numberOfVideoAds();
			// Alternation needs both kinds present; all-video or no-video lists turn it off for
			// good, since nothing else sets it back to true.
			if (videoCount == 0 || videoCount == configurations.size()) {
				alternateInterstitials = false;
			} else if (!configurations.isEmpty()) {
				// Seeds the flag as the opposite of the first config's kind, so the first filtered
				// pass keeps the first configured type.
				previousInterstitialWasVideo = !isVideoInterstitial(configurations.get(0).getString("type"));
			}
		}
	}

	private int numberOfVideoAds() {
		int count = 0;
		for (Dictionary currentConfig : configurations) {
			if (isVideoInterstitial(currentConfig.getString("type"))) {
				count++;
			}
		}
		return count;
	}

	@Override
	protected void resetValidConfigurations(boolean moveToNextAdapter) {
		if (!alternateInterstitials) {
			super.resetValidConfigurations(moveToNextAdapter);
		} else {
			if (moveToNextAdapter) {
				// Second failure in a row: both kinds have now been tried, so return without
				// rebuilding the list.
				if (otherTypeFailed) {
					otherTypeFailed = false;
					return;
				}
				otherTypeFailed = true;
				// Flip to the other kind so the filter below keeps the type that has not failed
				// yet.
				previousInterstitialWasVideo = !previousInterstitialWasVideo;
			} else {
				otherTypeFailed = false;
			}
			// Rebuild the full list first, then drop every config of the same kind as the last
			// shown ad.
			super.resetValidConfigurations(false);
			Iterator<Dictionary> i = validConfigurations.iterator();
			while (i.hasNext()) {
				Dictionary currentConfig = i.next();
				if (isVideoInterstitial(currentConfig.getString("type")) == previousInterstitialWasVideo) {
					i.remove();
				}
			}
			// If the filter removed everything, alternation is switched off and the unfiltered
			// list is rebuilt with the caller's original flag.
			if (validConfigurations.isEmpty()) {
				alternateInterstitials = false;
				super.resetValidConfigurations(moveToNextAdapter);
			}
		}
	}

	/**
	 * forDisplay is passed through to the adapter; AdColony uses it to log an event only when the
	 * ad is actually shown.
	 */
	private boolean isOverrideAdAvailable(boolean forDisplay) {
		return overrideAdapter != null && overrideAdapter.isAvailableForOverride(forDisplay);
	}

	// -------------------------------------
	// Public Methods
	// -------------------------------------

	/**
	 * Use this method to load an interstitial ad for this area. If an
	 * interstitial ad is already being displayed when this method is called, a
	 * new ad will be loaded after the current ad is hidden.
	 */
	public void requestInterstitialAd() {
		// While an ad is on screen, the request is deferred and replayed from
		// adapterDidHideModalView.
		if (!isShowingInterstitial) {
			loadNewInterstitialWhenDone = false;
			if (!isInterstitialAdReady()) {
				requestFreshAd();
			}
		} else {
			loadNewInterstitialWhenDone = true;
		}
	}

	/**
	 * This method returns a boolean indicating whether an interstitial ad is
	 * loaded and ready for display.
	 * 
	 * @return A boolean indicating if an interstitial ad is ready for display.
	 */
	public boolean isInterstitialAdReady() {
		if (isOverrideAdAvailable(false)) {
			return true;
		}
		if (currentAdAdapter != null) {
			return currentAdAdapter.getAdReady();
		} else {
			return false;
		}
	}

	/**
	 * This method will display an interstitial ad which was previously loaded.
	 * If no ad is ready, the callback is run immediately.
	 * 
	 * @param callback
	 *            A Runnable handed to the adapter showing the ad, or run
	 *            right away if no ad is ready. May be null.
	 */
	public void showInterstitialAd(Runnable callback) {
		if (isInterstitialAdReady()) {
			isShowingInterstitial = true;
			// An override adapter ready for display replaces the current adapter through adReady
			// before the type is read below.
			if (isOverrideAdAvailable(true)) {
				loadingAdAdapter = overrideAdapter;
				adReady(overrideAdapter);
			}
			// The override is single use and cleared even when it was not shown.
			overrideAdapter = null;
			// Records the kind just shown so the next alternation pass picks the other kind.
			previousInterstitialWasVideo = isVideoInterstitial(currentAdAdapter.getType());
			logEvent("Ad Displayed", currentAdAdapter.getType());
			Sauron.logV("Displaying interstitial ad of type " + currentAdAdapter.getType());
			((InterstitialAdAdapter)currentAdAdapter).doShowInterstitial(callback);
		} else if (callback != null) {
			callback.run();
		}
	}

	// -------------------------------------
	// API to be used by adapters
	// -------------------------------------

	@Override
	void adapterWillShowModalView(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(AD_WILL_SHOW_NOTIFICATION, this);
		super.adapterWillShowModalView(notification);
	}

	@Override
	void adapterDidShowModalView(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(AD_DID_SHOW_NOTIFICATION, this);
		super.adapterDidShowModalView(notification);
	}

	@Override
	void adapterWillHideModalView(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(AD_WILL_HIDE_NOTIFICATION, this);
		super.adapterWillHideModalView(notification);
	}

	@Override
	void adapterDidHideModalView(Notification notification) {
		NotificationCenter.getDefaultCenter().postNotification(AD_DID_HIDE_NOTIFICATION, this);
		super.adapterDidHideModalView(notification);
		// Cleared before the deferred request so requestInterstitialAd takes its loading branch
		// rather than deferring again.
		isShowingInterstitial = false;
		if (loadNewInterstitialWhenDone) {
			requestInterstitialAd();
			loadNewInterstitialWhenDone = false;
		}
	}

	@Override
	void adapterAdClicked(Notification notification) {
		// Clicks arriving while no interstitial is showing are dropped.
		if (isShowingInterstitial) {
			super.adapterAdClicked(notification);
		}
	}

	@Override
	void adapterFailedToLoadAd(Notification notification) {
		super.adapterFailedToLoadAd(notification);
		Object loadObject = notification.getObject();
		// Only the first failing adapter that asks to override is kept; later ones are ignored
		// until the override is used.
		if (overrideAdapter == null && loadObject instanceof InterstitialAdAdapter) {
			InterstitialAdAdapter adapter = (InterstitialAdAdapter)loadObject;
			if (adapter.shouldOverrideCurrentAdIfAvailable()) {
				overrideAdapter = adapter;
			}
		}
	}

}
