// Stand-in for Flurry's FlurryAdType.
package com.flurry.android;

public enum FlurryAdType { FULLSCREEN }
