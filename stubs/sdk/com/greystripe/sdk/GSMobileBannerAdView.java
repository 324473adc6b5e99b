// Stand-in for Greystripe's GSMobileBannerAdView (the banner ad point's marker class).
package com.greystripe.sdk;

import android.content.Context;

public class GSMobileBannerAdView extends GSBannerView {
	public GSMobileBannerAdView(Context context, String appId) { super(context); }
}
