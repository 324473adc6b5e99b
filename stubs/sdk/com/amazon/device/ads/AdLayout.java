// Stand-in for Amazon Mobile Ads' AdLayout: a plain banner view that loads at once and answers its listener.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdLayout extends View {
	private AdListener listener;

	public AdLayout(Activity activity, AdSize size) { super(activity); }
	public void setListener(AdListener listener) { this.listener = listener; }

	public boolean loadAd(AdTargetingOptions options) {
		// Always calls onAdLoaded on the main thread; the real SDK can also report
		// onAdFailedToLoad.
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(this, new AdProperties()));
		return true;
	}
}
