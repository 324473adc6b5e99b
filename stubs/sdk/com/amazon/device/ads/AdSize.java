// Stand-in for Amazon Mobile Ads' AdSize (sizes in dp).
package com.amazon.device.ads;

public class AdSize {
	public static final AdSize SIZE_728x90 = new AdSize(728, 90), SIZE_600x90 = new AdSize(600, 90),
			SIZE_1024x50 = new AdSize(1024, 50), SIZE_320x50 = new AdSize(320, 50), SIZE_300x50 = new AdSize(300, 50);
	private final int width, height;

	private AdSize(int width, int height) { this.width = width; this.height = height; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
}
