// Stand-in for AppFlood's AFBannerView: a plain view of the banner's size (type 16 large, 17 small).
package com.appflood;

import android.content.Context;
import android.view.View;

public class AFBannerView extends View {
	public AFBannerView(Context context, int bannerType) {
		super(context);
		setMinimumWidth(bannerType == 16 ? 790 : 320);
		setMinimumHeight(bannerType == 16 ? 70 : 50);
	}
}
