// Stand-in for InMobi's IMAdInterstitialListener.
package com.inmobi.androidsdk;

public interface IMAdInterstitialListener {
	void onAdRequestFailed(IMAdInterstitial ad, IMAdRequest.ErrorCode error);
	void onAdRequestLoaded(IMAdInterstitial ad);
	void onDismissAdScreen(IMAdInterstitial ad);
	void onLeaveApplication(IMAdInterstitial ad);
	void onShowAdScreen(IMAdInterstitial ad);
}
