/*
 * Wraps the NativeX SDK as an interstitial ad. The first adapter built with a nonzero appID sets
 * up the advertiser manager on the UI thread and ties monetization sessions to resume, pause and
 * shutdown. loadAd fetches right away if monetization is initialized; otherwise it initializes it,
 * creates a session, and createSessionCompleted does the fetch. Load outcomes come through
 * downloadComplete and onEvent. Closing and leaving the app come through onResult and onEvent, and
 * are passed on as base-adapter notices.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.nativex.advertiser.AdvertiserManager;
import com.nativex.monetization.ApplicationInputs;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.RichMediaEvent;
import com.nativex.monetization.enums.SDKResult;
import com.nativex.monetization.listeners.OnInterstitialDownloadComplete;
import com.nativex.monetization.listeners.OnRichMediaEvent;
import com.nativex.monetization.listeners.OnSDKResult;
import com.nativex.monetization.listeners.SessionListener;

public class NativeXInterstitialAdapter extends InterstitialAdAdapter implements OnInterstitialDownloadComplete, OnSDKResult, OnRichMediaEvent, SessionListener {
	
	/**
	 * Static, so setup runs once per process; it is set before the UI-thread runnable runs, so a
	 * second adapter built in between does not queue another setup.
	 */
	private static boolean initialized;
	/**
	 * Minimum gap between LEAVING_APPLICATION results that count as separate clicks.
	 */
	private static final long CLICK_WAIT_MILLIS = 100;
	private String placement;
	private int appID;
	private long lastClickedTime;

	protected NativeXInterstitialAdapter(Dictionary parameters, AdPoint adPoint) {
		super(parameters, adPoint, true);
		appID = parameters.getInt("appID", 0);
		// A missing appID reads as 0 and skips setup altogether.
		if (!initialized && appID != 0) {
			Sauron.logV ("NativeXInterstitial initialize");
			initialized = true;
			ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
				public void run() {
					AdvertiserManager.initialize(ConcreteApplication.getConcreteApplication(), true);
					AdvertiserManager.appWasRun(appID);
					
					// Tie the NativeX session to the application lifecycle
					ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
						public void run() {
							// Checked because monetization is only initialized later, by the first
							// loadAd.
							if (MonetizationManager.isInitialized())
								MonetizationManager.createSession();
						}
					});
					ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
						public void run() {
							if (MonetizationManager.isInitialized())
								MonetizationManager.endSession();
						}
					});
					ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {
						public void run() {
							AdvertiserManager.release();
							if (MonetizationManager.isInitialized())
								MonetizationManager.release();
						}
					});
					
					
				}
				});
		}
		
		placement = parameters.getString("placement");
		
	}
	
	
	@Override
	protected void showInterstitial() {
		// Only the shown notices are sent here; the hide notices come later from onResult or from
		// the DISMISSED event.
		willShowModalView();
		MonetizationManager.showInterstitial(ConcreteApplication.getConcreteApplication(), placement);
		didShowModalView();
	}

	@Override
	protected void loadAd() {
		Sauron.logV("NativeXInterstitial Load ad");
		if (MonetizationManager.isInitialized()) {
			Sauron.logV("NativeXInterstitial Load ad is initialized");
			// The result listener is set before every fetch, on this path and in
			// createSessionCompleted.
			MonetizationManager.setSDKResultListener(this);

			MonetizationManager.fetchInterstitial(ConcreteApplication.getConcreteApplication(), placement, this);
		} else {
			Sauron.logV("NativeXInterstitial Load ad initializing");
			ApplicationInputs contentInputs = new ApplicationInputs();
			contentInputs.setAppId(appID);
			contentInputs.setPackageName(ConcreteApplication.getConcreteApplication().getPackage());
			MonetizationManager.initialize(ConcreteApplication.getConcreteApplication().getApplicationContext(), contentInputs);
			// The fetch is deferred to createSessionCompleted, which this adapter receives as the
			// SessionListener.
			MonetizationManager.createSession(this);
		}
		
	}

	@Override
	public String getType() {
		return "NativeXInterstitial";
	}

	/**
	 * Maps the download result to loaded or failed; onEvent also reports load outcomes, through
	 * FETCHED, ERROR and NO_AD.
	 */
	public void downloadComplete(boolean success) {
		if (success)
			this.loadedAd();
		else
			this.failedToLoadAd(null, false);
			
	}

	public void onResult(SDKResult result, Integer data) {
		if(result == SDKResult.ACTION_COMPLETE)
		{
			willHideModalView();
			didHideModalView();
			
		} else if (result == SDKResult.LEAVING_APPLICATION && System.currentTimeMillis() > lastClickedTime + CLICK_WAIT_MILLIS) { // Ignore repeated clicks within CLICK_WAIT_MILLIS
			lastClickedTime = System.currentTimeMillis();
			adClicked();
        	willHideModalView();
        	didHideModalView();
            
		} 
	}


	/**
	 * Events not listed here are only printed.
	 */
	public void onEvent(RichMediaEvent event, String data) {
		System.out.println("NativeXInterstitialAdapter onEvent:"+data+"|"+event);
		if (event == RichMediaEvent.FETCHED) {
			loadedAd();
		} else if (event == RichMediaEvent.ERROR || event == RichMediaEvent.NO_AD) {
			failedToLoadAd(data, false);
		} else if (event == RichMediaEvent.EXPIRED) {
			adExpired();
		} else if (event == RichMediaEvent.DISMISSED) {
			willHideModalView();
			didHideModalView();
		}
	}


	/**
	 * Fetches whatever the success flag says.
	 */
	public void createSessionCompleted(boolean success, boolean havePreviousSession, String sessionId) {
		// Fetch once the session has been created
		Sauron.logV("NativeXInterstitial session created");
		MonetizationManager.setSDKResultListener(this);

		MonetizationManager.fetchInterstitial(ConcreteApplication.getConcreteApplication(), placement, this);
	}
}
