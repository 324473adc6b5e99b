// Stand-in for Amazon Mobile Ads' AdError.
package com.amazon.device.ads;

public class AdError { }
