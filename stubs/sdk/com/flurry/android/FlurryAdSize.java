// Stand-in for Flurry's FlurryAdSize.
package com.flurry.android;

public enum FlurryAdSize { FULLSCREEN }
