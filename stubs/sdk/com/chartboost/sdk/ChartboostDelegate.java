// Stand-in for Chartboost's ChartboostDelegate.
package com.chartboost.sdk;

public interface ChartboostDelegate {
	void didCacheInterstitial(String location);
	void didClickInterstitial(String location);
	void didCloseInterstitial(String location);
	void didDismissInterstitial(String location);
	void didFailToLoadInterstitial(String location);
	void didShowInterstitial(String location);
	boolean shouldDisplayInterstitial(String location);
	boolean shouldRequestInterstitial(String location);
	boolean shouldRequestInterstitialsInFirstSession();
	void didFailToLoadUrl(String url);
	void didCacheMoreApps();
	void didClickMoreApps();
	void didCloseMoreApps();
	void didDismissMoreApps();
	void didFailToLoadMoreApps();
	void didShowMoreApps();
	boolean shouldDisplayLoadingViewForMoreApps();
	boolean shouldDisplayMoreApps();
	boolean shouldRequestMoreApps();
}
