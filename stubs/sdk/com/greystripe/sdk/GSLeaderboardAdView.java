// Stand-in for Greystripe's GSLeaderboardAdView.
package com.greystripe.sdk;

import android.content.Context;

public class GSLeaderboardAdView extends GSBannerView {
	public GSLeaderboardAdView(Context context, String appId) { super(context); }
}
