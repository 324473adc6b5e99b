/*
 * Loads and shows a Greystripe full-screen ad for the interstitial base class. The constructor
 * creates the ad only when an app key is available, and loadAd reports an immediate failure when
 * it is not. The showing flag marks an ad on screen and fetchLater marks a load asked for during
 * that time. Whichever hide path runs first, app resume after a clickthrough or Greystripe's
 * dismissal, clears showing, completes the hide and starts the postponed load.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;

public class GreystripeInterstitialAdapter extends InterstitialAdAdapter  implements GSAdListener {
	
	private GSFullscreenAd ad;
	/**
	 * Set in showInterstitial and cleared by the first of the two hide paths; the other path
	 * checks it and does nothing.
	 */
	private boolean showing;
	/**
	 * Cleared at the start of each loadAd, so only a load asked for while an ad is showing leaves
	 * it set.
	 */
	private boolean fetchLater;
	
	protected GreystripeInterstitialAdapter(Dictionary networkDictionary,
			AdPoint point) {
		super(networkDictionary, point, false);
		String adKey;
		if(Sauron.shouldLoadSampleAds()) {
			adKey = "GREYSTRIPE_SAMPLE_APP_ID";
		} else {
			adKey = networkDictionary.getString("key");
		}
		if (adKey != null) {
			ad = new GSFullscreenAd(ConcreteApplication.getConcreteApplication(), adKey);
			ad.addListener(this);
		}
	}

	@Override
	protected void showInterstitial() {
		willShowModalView();
		showing = true;
		// display runs between the two show notifications.
		ad.display();
		didShowModalView();
	}
	
	@Override
	protected void loadAd() {
		if(ad == null) {
			failedToLoadAd(null, true);
			return;
		}
		fetchLater = false;
		if(ad.isAdReady()) {
			// An ad that is already fetched is reported as loaded at once, with no new fetch.
			loadedAd();
		} else if (showing) {
			// an ad is still on screen; fetch again once it is dismissed
			fetchLater = true;
		} else {
			ad.fetch();
		}
	}

	@Override
	public String getType() {
		return "GreystripeInterstitial";
	}

	@Override
	public void onAdClickthrough(GSAd arg0) {
		adClicked();
		// Only "will hide" is sent now; didHideModalView waits for the app to resume.
		willHideModalView();
		// finish hiding when the app resumes, unless the ad was already dismissed
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				if(showing) {
					showing = false;
					// Here this is the Runnable, so the runnable removes itself from the
					// application's listeners.
					ConcreteApplication.getConcreteApplication().removeListener(this);
					didHideModalView();
					if(fetchLater) {
						loadAd();
					}
				}
			}
		});
	}

	@Override
	public void onAdDismissal(GSAd arg0) {
		// Skipped when the resume runnable after a clickthrough already hid the ad, so the hide
		// notifications are not sent twice.
		if(showing) {
			willHideModalView();
			showing = false;
			didHideModalView();
			if(fetchLater) {
				loadAd();
			}
		}
	}

	@Override
	public void onFailedToFetchAd(GSAd arg0, GSAdErrorCode errorCode) {
		failedToLoadAd(errorCode, false);
	}

	@Override
	public void onFetchedAd(GSAd ad) {
		loadedAd();
	}

	@Override
	public void onAdCollapse(GSAd arg0) {
	}


	@Override
	public void onAdExpansion(GSAd arg0) {
	}

}
