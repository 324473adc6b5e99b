// Stand-in for Amazon Mobile Ads' AdProperties.
package com.amazon.device.ads;

public class AdProperties { }
