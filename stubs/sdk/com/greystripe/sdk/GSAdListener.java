// Stand-in for Greystripe's GSAdListener.
package com.greystripe.sdk;

public interface GSAdListener {
	void onAdClickthrough(GSAd ad);
	void onAdCollapse(GSAd ad);
	void onAdDismissal(GSAd ad);
	void onAdExpansion(GSAd ad);
	void onFailedToFetchAd(GSAd ad, GSAdErrorCode error);
	void onFetchedAd(GSAd ad);
}
