/*
 * Shows Tap for Tap interstitials through the SDK's static Interstitial API. loadAd reports
 * success at once when an ad is already prepared; otherwise it asks the SDK to prepare one and
 * waits for onReceiveAd or onFail. Showing fires willShowModalView, and onShow and onDismiss
 * complete the cycle, or an app resume before dismissal does.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.tapfortap.Interstitial;
import com.tapfortap.TapForTap;

public class TapForTapInterstitialAdapter extends InterstitialAdAdapter implements Interstitial.InterstitialListener
{
	protected TapForTapInterstitialAdapter(Dictionary data, AdPoint adPoint)
	{
		super(data, adPoint, true);
		TapForTap.initialize(ConcreteApplication.getConcreteApplication(), data.getString("apiKey"));
	}
	
	@Override
	protected void resumedBeforeClose()
	{
		// Dismissal completed
		onDismiss();
	}

	@Override
	protected void showInterstitial()
	{
		// With nothing prepared, the four modal callbacks still run in order, so the caller's show
		// and hide bookkeeping completes.
		if (!Interstitial.isPrepared())
		{
			Sauron.logV("CS TapForTapInterstitial: showInterstitial called when no interstitial ready!");
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		}
		else
		{
			willShowModalView();
			Interstitial.show(ConcreteApplication.getConcreteApplication());
			listenForAppResume();
		}

	}

	@Override
	protected void loadAd()
	{
		if (Interstitial.isPrepared())
		{
			// We already have one cached.
			loadedAd();
		}
		else
		{
			Interstitial.prepare(ConcreteApplication.getConcreteApplication(), this);
		}
	}

	@Override
	public String getType()
	{
		return "TapForTapInterstitial";
	}

	@Override
	public void onDismiss()
	{
		stopListeningForAppResume();
		willHideModalView();
		didHideModalView();
	}

	@Override
	public void onFail(String error)
	{
		failedToLoadAd(error, false);
	}

	@Override
	public void onReceiveAd()
	{
		loadedAd();
	}

	@Override
	public void onShow()
	{
		didShowModalView();
	}
	
	
}
