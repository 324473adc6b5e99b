// Stand-in for Amazon Mobile Ads' AdRegistration (the ad point's marker class); the stand-in needs no app key.
package com.amazon.device.ads;

public final class AdRegistration {
	/**
	 * The key is ignored here; the real SDK keeps it for ad requests.
	 */
	public static void setAppKey(String appKey) { }
}
