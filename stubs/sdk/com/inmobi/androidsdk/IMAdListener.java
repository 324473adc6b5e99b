// Stand-in for InMobi's IMAdListener.
package com.inmobi.androidsdk;

public interface IMAdListener {
	void onAdRequestCompleted(IMAdView view);
	void onAdRequestFailed(IMAdView view, IMAdRequest.ErrorCode error);
	void onDismissAdScreen(IMAdView view);
	void onLeaveApplication(IMAdView view);
	void onShowAdScreen(IMAdView view);
}
