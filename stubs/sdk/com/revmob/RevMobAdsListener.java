// Stand-in for the RevMob SDK's RevMobAdsListener.
package com.revmob;

public interface RevMobAdsListener {
	void onRevMobAdReceived();
	void onRevMobAdNotReceived(String error);
	void onRevMobAdDisplayed();
	void onRevMobAdDismiss();
	void onRevMobAdClicked();
}
