// Stand-in for Millennial Media's MMAdView (the ad points' marker class): a banner answers each call for an ad; an
// interstitial caches on fetch, and displays as a dialog over the activity that closes again, so the activity
// loses and regains focus as with the real overlay.
package com.millennialmedia.android;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Hashtable;

public class MMAdView extends FrameLayout {
	public interface MMAdListener {
		void MMAdReturned(MMAdView view);
		void MMAdFailed(MMAdView view);
		void MMAdClickedToOverlay(MMAdView view);
		void MMAdOverlayLaunched(MMAdView view);
		void MMAdRequestIsCaching(MMAdView view);
		void MMAdCachingCompleted(MMAdView view, boolean success);
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private MMAdListener listener;
	private boolean cached;

	public MMAdView(Activity activity, String apid, String adType, int refreshInterval) { super(activity); }
	public MMAdView(Activity activity, String apid, String adType, boolean accelerate, Hashtable<String, String> metaValues) { super(activity); }

	public void setListener(MMAdListener adListener) { listener = adListener; }
	public void setIgnoresDensityScaling(boolean ignores) { }
	/**
	 * Meta values, and the location below, are ignored here; the real view sends them with its ad
	 * requests for targeting.
	 */
	public void setMetaValues(Hashtable<String, String> metaValues) { }
	public void updateUserLocation(Location location) { }

	public void callForAd() {
		main.post(() -> {
			if (listener != null) listener.MMAdReturned(this);
		});
	}

	public void fetch() {
		main.post(() -> {
			cached = true;
			if (listener != null) listener.MMAdCachingCompleted(this, true);
		});
	}

	public boolean check() { return cached; }

	public boolean display() {
		if (!cached) return false;
		cached = false;
		final Dialog overlay = new Dialog(getContext());
		overlay.show();
		if (listener != null) listener.MMAdOverlayLaunched(this);
		main.post(overlay::dismiss);
		return true;
	}
}
