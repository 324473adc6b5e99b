/*
 * Loads and shows Tapjoy full-screen ads through the shared TapjoyConnect instance. adLoaded and
 * adLoading keep overlapping loadAd calls from sending a second request. The end of a show is
 * detected in one of two ways: by the activity resuming, or, when showing did not pause the
 * activity, by a check posted to the UI thread. A static pause listener registered at class load
 * records whether the activity was paused.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;

public class TapjoyInterstitialAdapter extends InterstitialAdAdapter implements TapjoyFullScreenAdNotifier
{
	private boolean adLoaded;
	private boolean adLoading;
	/**
	 * Static because the pause listener that sets it is registered once, in the static
	 * initializer.
	 */
	private static boolean activityPaused;
	
	private Runnable resumeRunnable = new Runnable() {

		@Override
		public void run()
		{
			finishShowInterstitial();
		}
	};
	
	protected TapjoyInterstitialAdapter(Dictionary data, AdPoint adPoint)
	{
		super(data, adPoint);
	}

	@Override
	protected void showInterstitial()
	{
		adLoaded = false;
		willShowModalView();
		// Cleared here; the pause listener sets it if showing the ad pauses the activity.
		activityPaused = false;
		TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
		didShowModalView();

		ConcreteApplication.getConcreteApplication().runBeforeResume(resumeRunnable);
		// Posted with no delay, so it runs after the current UI work; if showing the ad has paused
		// the activity by then, the resume hook finishes instead.
		Director.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (!activityPaused)
				{
					// The activity was not paused by the ad, so treat
					// the interstitial as hidden right now.
					finishShowInterstitial();
				}
			}
		}, 0);
	
	}

	private void finishShowInterstitial()
	{
		willHideModalView();
		didHideModalView();
		
		// Stop listening for the activity resume so this doesn't
		// go off twice.
		ConcreteApplication.getConcreteApplication().removeRunnableListener(resumeRunnable);
	
	}
	
	@Override
	protected void loadAd()
	{
		boolean load = false;
		synchronized(this)
		{
			// A cached ad is reported at once. Otherwise only the first caller while no request is
			// pending starts one, and the request itself is made outside the lock.
			if (adLoaded)
				loadedAd();
			else if (!adLoading)
			{
				adLoading = true;
				load = true;
			}
		}
		if (load)
			TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(this);
	}

	@Override
	public String getType()
	{
		return "TapjoyInterstitial";
	}

	@Override
	public void getFullScreenAdResponse()
	{
		adLoaded = true;
		adLoading = false;
		loadedAd();
	}

	@Override
	public void getFullScreenAdResponseFailed(int error)
	{
		adLoading = false;
		adLoaded = false;
		failedToLoadAd(error, false);
	}
	
	public static TapjoyInterstitialAdapter getTapjoyInterstitialAdapter()
	{
		return (TapjoyInterstitialAdapter)InterstitialAdAdapter.getInterstitialAdapter(TapjoyInterstitialAdapter.class, Dictionary.dictionaryWithObjectsAndKeys("TapjoyInterstitial", "type"), null);
	}
	
	public void loadAdIfNecessary()
	{
		if (!adLoaded && !adLoading)
			loadAd();
	}
	/**
	 * Shows the ad without the modal callbacks; a loaded ad counts as used, so it is cleared and
	 * reported as expired.
	 */
	public void showManualInterstitial()
	{
		TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
		if (adLoaded)
		{
			adLoaded = false;
			adExpired();
		}
	}
	
	public void noteAdProbablyClicked()
	{
		adClicked();
	}
	
	static
	{
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			@Override
			public void run() 
			{
				activityPaused = true;
			}
		});
	}
}
