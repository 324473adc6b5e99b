/*
 * Wraps PlayHaven placements as an interstitial ad. The constructor configures the SDK with a
 * token and secret and sends an open request, reporting any exception as a failure. loadAd reuses
 * a placement that is still loaded, or else makes a new Placement and preloads it while polling
 * through listenForLoad. contentLoaded, contentFailed and the poll share notified and timeout, so
 * only the first outcome of a load is reported. showInterstitial starts PlayHaven's full-screen
 * activity for the current placement.
 */
package com.welronix.sauron.ads.adapters;

import android.content.Context;
import android.os.Bundle;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Dictionary;
import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView;

public class PlayHavenAdapter extends InterstitialAdAdapter implements PlacementListener, LoadAdListener {

	
	/**
	 * Read once in the constructor; placementStr names the placement that each new Placement
	 * loads.
	 */
	private String token, secret, placementStr;
	private Placement placement;
	
	protected PlayHavenAdapter(Dictionary parameters, AdPoint adPoint) {
		super(parameters, adPoint);
		
		token = parameters.getString("token");
		secret = parameters.getString("secret");
		placementStr = parameters.getString("placement");
		
        // An exception from configure or send is reported as a failure with true, and the adapter
        // is still constructed.
        try {
	        PlayHaven.configure(getContext(), token, secret);
	        OpenRequest openRequest = new OpenRequest();
	        openRequest.send(getContext());
        } catch (Exception e) {
        	failedToLoadAd(null, true);
        	Sauron.logV("PlayhavenInterstitial failed to initialize "+e);
	        e.printStackTrace();
        }
	}
	
	private Context getContext() {
		return ConcreteApplication.getConcreteApplication().getApplicationContext();
	}
	
	@Override
	public String getType() {
		return "PlayHaven";
	}


	@Override
	protected void showInterstitial() {
		Sauron.logV("PlayhavenInterstitial show");
		// All four notices are sent synchronously around startActivity, so the hide notice goes
		// out right after launch; contentDismissed adds nothing.
		willShowModalView();
		didShowModalView();
		ConcreteApplication.getConcreteApplication().startActivity(FullScreen.createIntent(getContext(),placement));
		willHideModalView();
		didHideModalView();
	}

	@Override
	protected void loadAd() {
		Sauron.logV("PlayhavenInterstitial load ad");
		
		notified = false;
		timeout = 0;
		// A placement that is still loaded is reported at once; otherwise a new Placement replaces
		// the old one.
		if (placement != null && placement.isLoaded()) {
			notified = true;
			loadedAd();
		} else {
			listenForLoad(this, 1000);
			placement = new Placement(placementStr);
			placement.setListener(this);
			placement.preload(getContext());
		}
		
		
	}

	private int timeout;
	private boolean notified;
	public boolean isAdLoaded() {
		return placement.isLoaded();
	}

	public boolean shouldNotifyAdLoaded() {
		if (notified)
			return false;
		notified = true;
		return true;
	}

	public boolean shouldContinueChecking() {
		if (notified)
			return false;
		// Same limit as the Millennial interstitial: the 20th poll without an outcome reports a
		// failure.
		if (++timeout < 20)
			return true;
		notified = true;
		timeout = 0;
		super.failedToLoadAd(null, false);
		return false;
	}

	public void contentDismissed(Placement placement, PlayHavenView.DismissType type, Bundle bundle) {
		
	}

	public void contentFailed(Placement placement, PlayHavenException exception) {
		Sauron.logV("PlayhavenInterstitial failed "+exception);
		// Setting notified stops polling from reporting a timeout failure later for the same load.
		notified = true;
		timeout = 0;
		failedToLoadAd(exception, false);
		
	}

	public void contentLoaded(Placement placement) {
		Sauron.logV("PlayhavenInterstitial loaded");
		// Setting notified makes the poll stop and keeps it from reporting this load again.
		notified = true;
		timeout = 0;
		loadedAd();
		
	}

	
}
