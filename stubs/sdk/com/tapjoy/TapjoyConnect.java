// Stand-in for Tapjoy's TapjoyConnect (the ad points' marker class): after requestTapjoyConnect, display ads come
// back as plain views sized as set ("WxH" pixels) and full-screen ads load at once.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public class TapjoyConnect {
	private static TapjoyConnect instance;
	private final Handler main = new Handler(Looper.getMainLooper());
	private String displayAdSize = "320x50";

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) { instance = new TapjoyConnect(); }
	public static TapjoyConnect getTapjoyConnectInstance() { return instance; }

	public void appPause() { }
	public void appResume() { }
	public void setDisplayAdSize(String size) { displayAdSize = size; }
	/**
	 * Ignored here; Tapjoy refreshes display ads periodically when this is enabled.
	 */
	public void enableDisplayAdAutoRefresh(boolean autoRefresh) { }

	/**
	 * The currencyId is ignored, and nothing is fetched; Tapjoy requests the ad from its servers.
	 */
	public void getDisplayAdWithCurrencyID(final Context context, String currencyId, final TapjoyDisplayAdNotifier notifier) {
		final String[] size = displayAdSize.split("x");
		main.post(() -> {
			View ad = new View(context);
			ad.setLayoutParams(new ViewGroup.LayoutParams(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
			notifier.getDisplayAdResponse(ad);
		});
	}

	public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier) { main.post(notifier::getFullScreenAdResponse); }

	/** The stand-in's full-screen ad closes at once; the caller notices by its own means. */
	public void showFullScreenAd() { }
}
