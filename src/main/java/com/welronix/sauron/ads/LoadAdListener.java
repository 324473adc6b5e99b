package com.welronix.sauron.ads;

/**
 * Polled by {@link InterstitialAdAdapter#listenForLoad(LoadAdListener, long)} for SDKs that cache
 * interstitials on their own time.
 */
public interface LoadAdListener {
	/** @return true once the ad is loaded; polling then stops. */
	boolean isAdLoaded();

	/** Asked when the ad is loaded: true makes the adapter report loadedAd(). */
	boolean shouldNotifyAdLoaded();

	/** Asked while the ad is not loaded: false stops polling (the adapter reports any failure itself). */
	boolean shouldContinueChecking();
}
