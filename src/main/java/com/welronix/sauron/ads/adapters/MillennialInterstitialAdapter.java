/*
 * Wraps a full-screen Millennial MMAdView, built once in the constructor, as an interstitial.
 * loadAd reports at once if an ad is already cached; otherwise it starts a fetch and polls through
 * listenForLoad. The poll and MMAdCachingCompleted share the notified flag, so the base adapter
 * gets one result per load. A failure counter stored in shared preferences resets Millennial's
 * cache after repeated failures. showInterstitial wraps display in modal notices and a one-shot
 * resume runnable.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.util.Dictionary;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMAdViewSDK;

import java.util.Hashtable;

public class MillennialInterstitialAdapter extends InterstitialAdAdapter implements MMAdView.MMAdListener, LoadAdListener {
	private final MMAdView mmAdView;
	private static final String MM_FAILURES_KEY = "MillennialMediaFailuresCountKey";
	/**
	 * Example: a stored count of 1 becomes 2, which reaches this limit, so the count is saved as 0
	 * and the cache is reset.
	 */
	private static final int MAX_FAILURES_BEFORE_RESET = 2;
	
	public MillennialInterstitialAdapter(Dictionary parameters, AdPoint adPoint) {
		super(parameters, adPoint);
		String apid = Sauron.shouldLoadSampleAds() ? "28911" : parameters.getString("key");
		if (apid != null) {
			mmAdView = new MMAdView(ConcreteApplication.getConcreteApplication(), apid, "MMFullScreenAdTransition", true, null);
		    // Shares the banner adapter's id counter so ids stay distinct across both adapters.
		    mmAdView.setId(MillennialAdapter.MMAdViewID++);
		    mmAdView.setListener(this);
		    Hashtable<String, String> metaValues = new Hashtable<String, String>();
	        MillennialAdapter.setupRequestWithUserInfo(metaValues, mmAdView);
		    mmAdView.setMetaValues(metaValues); 
		} else
			mmAdView = null;
	}

	
	protected void showInterstitial() {
		
		if (mmAdView != null && mmAdView.check()) {
			showingAd = true;
			// Uses the same one-shot resume runnable pattern as the banner adapter: the hide
			// notices come when focus returns.
			if (!resumeListenerAdded) {
				Sauron.logV ("CS Millennial Interstitial: Adding resume listener");
				resumeListenerAdded = true;
				if (onResumeListener == null)
					onResumeListener = new Runnable() {
						public void run() {
							if (showingAd) {
								Sauron.logV("CS Millennial Interstitial: Resumed from interstitial ad");
								showingAd = false;
								willHideModalView();
								didHideModalView();
								ConcreteApplication.getConcreteApplication().removeRunnableListener(this);
								resumeListenerAdded = false;
							}
						}
					};
				ConcreteApplication.getConcreteApplication().runBeforeFocusGained(onResumeListener);
			}
			willShowModalView();
			// Checked again just before display; if the ad is not ready or display fails, the hide
			// notices are sent at once instead of waiting for the resume runnable.
			boolean success = mmAdView.check();
			if (success)
				success = mmAdView.display();
			didShowModalView();
			// If it didn't display, then notify immediately
			if (!success) {
				willHideModalView();
				didHideModalView();
			}
		} else {
			// Sends all four notices in sequence, so a show request always ends with a hide
			// notice.
			Sauron.logV("CS Millennial Interstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
		
	}
	private Runnable onResumeListener;
	private boolean resumeListenerAdded;
	private boolean showingAd;
	
	
	protected void loadAd() {
		Sauron.logV("CS Millennial Interstitial: Load ad");
		
		// Reset on every load so that the poll and the caching callback can report this load.
		notified = false;
		timeout = 0;
		if (mmAdView == null) {
			notified = true;
			super.failedToLoadAd(new RuntimeException("Configuration did not include a key."), true);
		} else if (mmAdView.check()) {
			notified = true;
			markPreferencesForLoadedAd();
			super.loadedAd();
		} else {
			// Registers this adapter as the LoadAdListener; shouldContinueChecking sets the limit
			// on how long polling goes on.
			listenForLoad(this, 1000);
			mmAdView.fetch();
		}
		
		
	}
	
	private int timeout;
	private boolean notified;
	public boolean isAdLoaded() {
		return mmAdView.check();
	}

	/**
	 * Returns true at most once per load, and only if no callback or timeout has reported first.
	 */
	public boolean shouldNotifyAdLoaded() {
		if (notified)
			return false;
		notified = true;
		return true;
	}

	/**
	 * Counts polls. Calls 1 to 19 return true; the 20th reports a failure and stops polling.
	 */
	public boolean shouldContinueChecking() {
		if (notified)
			return false;
		if (++timeout < 20)
			return true;
		notified = true;
		timeout = 0;
		super.failedToLoadAd(null, false);
		return false;
	}
	
	@Override
	public String getType() {
		return "MillennialInterstitial";
	}

	public void MMAdClickedToOverlay(MMAdView view) {
		super.adClicked();
	}

	/**
	 * Empty; load failures arrive through MMAdCachingCompleted or the polling timeout.
	 */
	public void MMAdFailed(MMAdView view) {}
	
	public void MMAdOverlayLaunched(MMAdView view) {
		
	}

	public void MMAdRequestIsCaching(MMAdView view) {
		Sauron.logV("CS Millennial Interstitial: Request is Caching Ad");
	}

	/**
	 * Only the first outcome of a load is reported, and a failed caching attempt adds to the
	 * stored failure count.
	 */
	public void MMAdCachingCompleted(MMAdView view, boolean success) {
		Sauron.logV("CS Millennial Interstitial: Caching complete");
		if (!notified) {
			notified = true;
			if (success) {
				markPreferencesForLoadedAd();
				super.loadedAd();
			} else {
				markPreferencesForFailedAd();
				super.failedToLoadAd("Unable to load cached ad.", false);
			}
		}
	}
	
	public void MMAdReturned(MMAdView view) {}
	
	private void markPreferencesForFailedAd() {
		int mmediaFailuresCount = Preferences.getSharedPreferences().getInt(MM_FAILURES_KEY);
		mmediaFailuresCount++;
		
		if(mmediaFailuresCount >= MAX_FAILURES_BEFORE_RESET) {
			mmediaFailuresCount = 0;
			
			// Reset Millennial's ad cache after repeated failures
			MMAdViewSDK.resetCache(ConcreteApplication.getConcreteApplication());
		}
		Preferences.getSharedPreferences().set(MM_FAILURES_KEY, mmediaFailuresCount);
	}
	
	private void markPreferencesForLoadedAd() {
		Preferences.getSharedPreferences().set(MM_FAILURES_KEY, 0);
	}
	
}
