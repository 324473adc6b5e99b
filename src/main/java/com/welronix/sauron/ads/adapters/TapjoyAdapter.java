package com.welronix.sauron.ads.adapters;

import android.view.View;

import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.BannerAdAdapter;
import com.welronix.sauron.ads.BannerAdPoint;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.welronix.util.Size;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyDisplayAdNotifier;

public class TapjoyAdapter extends BannerAdAdapter implements TapjoyDisplayAdNotifier
{
	private View adView;
	
	// Set once initializeTapjoy has connected; loadAd fails until then.
	private static boolean initialized;
	
	// App ID passed to Tapjoy when requesting a new ad.
	private static String savedAppID;
	
	/**
	 * This method is used to initialize Tapjoy early in application startup.
	 * You must initialize Tapjoy before setting up any Tapjoy banners
	 * 
	 * @param appID your app ID, registered with Tapjoy
	 * @param secretKey (or "app key" according to the Tapjoy dashboard) your secret key of your app registered on Tapjoy
	 */
	public static void initializeTapjoy(String appID, String secretKey)
	{
		// Can run successfully only once; null arguments leave it uninitialized, so a later call
		// can still succeed.
		if (initialized)
			throw new IllegalStateException("Tapjoy is already initialized.  It cannot be reinitialized.");
		if (appID != null && secretKey != null)
		{
			initialized = true;
			savedAppID = appID;
			ConcreteApplication app = ConcreteApplication.getConcreteApplication();
			TapjoyConnect.requestTapjoyConnect(app, appID, secretKey);
			
			// Passes activity pause and resume on to Tapjoy; the null checks cover the time before
			// a connect instance exists.
			app.runBeforePause(new Runnable() {
				@Override
				public void run()
				{
					TapjoyConnect c = TapjoyConnect.getTapjoyConnectInstance();
					if (c != null)
						c.appPause();
				}
			});
			app.runBeforeResume(new Runnable() {
				@Override
				public void run()
				{
					TapjoyConnect c = TapjoyConnect.getTapjoyConnectInstance();
					if (c != null)
						c.appResume();
				}
			});
		}
	}
	
	protected TapjoyAdapter(Dictionary data, AdPoint adPoint)
	{
		super(data, adPoint);
		final BannerAdPoint bannerPoint = (BannerAdPoint)adPoint;
		Size bannerSize = bannerPoint.getMaxBannerSize();
		
		// Picks the largest standard size that fits: 768x90, then 640x100, with 320x50 as the
		// fallback whatever the size.
		if (bannerSize.width >= 768 && bannerSize.height >= 90)
			TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("768x90");
		else if (bannerSize.width >= 640 && bannerSize.height >= 100)
			TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("640x100");
		else
			TapjoyConnect.getTapjoyConnectInstance().setDisplayAdSize("320x50");
		
		// Auto-refresh is off, so a new ad comes only from loadFreshBannerAd.
		TapjoyConnect.getTapjoyConnectInstance().enableDisplayAdAutoRefresh(false);
	}
	
	@Override
	protected View getView()
	{
		return adView;
	}

	@Override
	protected void unloadAd()
	{
		adView = null;
	}

	@Override
	protected void loadFreshBannerAd()
	{
		loadAd();
	}
	
	@Override
	protected void loadAd()
	{
		// Passing true marks the failure as permanent, since retrying cannot help before
		// initialization.
		if (!initialized)
			failedToLoadAd("Tapjoy must be initialized within the app.  Make sure to call TapjoyAdapter.initializeTapjoy ", true);
		else 
			TapjoyConnect.getTapjoyConnectInstance().getDisplayAdWithCurrencyID(ConcreteApplication.getConcreteApplication(), savedAppID, this);
	}

	@Override
	public String getType()
	{
		return "Tapjoy";
	}
	
	@Override
	public void getDisplayAdResponse(View adView)
	{
		this.adView = adView;
		loadedAd();
	}

	@Override
	public void getDisplayAdResponseFailed(String error)
	{
		failedToLoadAd(error, false);
	}
}
