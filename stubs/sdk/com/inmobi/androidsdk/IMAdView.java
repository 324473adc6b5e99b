// Stand-in for InMobi's IMAdView (the banner ad point's marker class): a plain view that loads at once and answers its listener.
package com.inmobi.androidsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class IMAdView extends View {
	public enum AnimationType { ANIMATION_OFF }
	private final int slotId;
	private IMAdListener listener;

	public IMAdView(Activity activity, int adSlot, String appId) {
		super(activity);
		slotId = adSlot;
	}

	public int getSlotId() { return slotId; }
	public void setIMAdListener(IMAdListener adListener) { listener = adListener; }
	/**
	 * Ignored here, so the banner loads only when loadNewAd is called; the real view also reloads
	 * on this interval.
	 */
	public void setRefreshInterval(int seconds) { }
	public void setAnimationType(AnimationType type) { }

	public void loadNewAd(IMAdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdRequestCompleted(this));
	}
}
