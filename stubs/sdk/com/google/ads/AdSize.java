// Stand-in for the legacy AdMob SDK's AdSize (sizes in dp).
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50), IAB_BANNER = new AdSize(468, 60),
			IAB_LEADERBOARD = new AdSize(728, 90), IAB_MRECT = new AdSize(300, 250);
	final int width, height;

	private AdSize(int width, int height) { this.width = width; this.height = height; }
}
