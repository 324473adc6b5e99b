/*
 * Bridges the Vungle video SDK into the interstitial ad pipeline: the constructor initializes the
 * SDK with the configured app ID, forwards app pause and resume to it, and registers this adapter
 * for SDK events. Showing an ad starts the modal view callbacks, and onVungleAdEnd later completes
 * them. Loading polls SDK video availability through listenForLoad, with notified and timeout
 * shared between the polling hooks.
 */
package com.welronix.sauron.ads.adapters;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdAdapter;
import com.welronix.sauron.ads.LoadAdListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.sound.Sound;
import com.welronix.util.Dictionary;
import com.vungle.sdk.VunglePub;

public class VungleAdapter extends InterstitialAdAdapter implements LoadAdListener, VunglePub.EventListener {
	protected VungleAdapter(Dictionary config, AdPoint adPoint) {
		super(config, adPoint, true);
		VunglePub.init(ConcreteApplication.getConcreteApplication(), config.getString("appID"));
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				VunglePub.onPause();
			}
		});
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run() {
				VunglePub.onResume();
				// If the app resumes while a video is still marked as showing, no end event
				// arrived, so the hide callbacks are issued here to close the modal sequence.
				if(showingAnAd) {
					Sauron.logV("CS VungleAdapater: In run before resume, even though we thought we were showing a Vungle ad!");
					onVungleAdEnd(); // something must have gone wrong
				}
			}
		});
		VunglePub.setEventListener(this);
	}

	private boolean showingAnAd;
	
	@Override
	protected void showInterstitial() {
		// With no video ready, all four modal callbacks fire at once so the caller still sees a
		// complete show-and-hide sequence.
		if(!VunglePub.isVideoAvailable()) {
			Sauron.logV("CS VungleAdapater: showInterstitial called when no interstitial ready!");
			// Not sure what to do here. I guess this indicates a bug in the Sauron code somewhere.
			willShowModalView();
			didShowModalView();
			willHideModalView();
			didHideModalView();
		} else {
			// Set before displaying so a resume without an end event can be detected.
			showingAnAd = true;
			willShowModalView();
			VunglePub.setSoundEnabled(Sound.getMasterAudioEnabled());
			VunglePub.displayAdvert();
		}
	}

	@Override
	protected void loadAd() {
		// Reset for each load; a notification left over from an earlier load would otherwise stop
		// polling at once.
		notified = false;
		timeout = 0;
		listenForLoad(this, 1000L);
	}

	@Override
	public String getType() {
		return "Vungle";
	}
	
	public void onVungleAdEnd() {
		willHideModalView();
		didHideModalView();
		showingAnAd = false;
	}

	public void onVungleAdStart() {
		didShowModalView();
	}

	public void onVungleView(double arg0, double arg1) {
		// Don't care
	}
	
	
	private boolean notified;
	private int timeout;
	
	@Override
	public boolean isAdLoaded() {
		return VunglePub.isVideoAvailable();
	}
	@Override
	public boolean shouldNotifyAdLoaded() {
		// Only the first call after loadAd returns true, so each load reports success at most
		// once.
		if(notified)
			return false;
		notified = true;
		return true;
	}
	@Override
	public boolean shouldContinueChecking() {
		// Each check made before any notification counts toward the limit; when timeout goes from
		// 19 to 20, the load fails once and polling stops.
		if(!notified) {
			timeout++;
			if(timeout >= 20) {
				notified = true;
				timeout = 0;
				super.failedToLoadAd(null, false);
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
