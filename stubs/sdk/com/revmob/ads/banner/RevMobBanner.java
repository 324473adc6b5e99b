// Stand-in for the RevMob SDK's RevMobBanner: a plain view of its layout size.
package com.revmob.ads.banner;

import android.app.Activity;
import android.view.View;

public class RevMobBanner extends View {
	public RevMobBanner(Activity activity) { super(activity); }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getLayoutParams().width, getLayoutParams().height);
	}
}
