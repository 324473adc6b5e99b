// Stand-in for Greystripe's banner views' shared part: a plain view of its layout size that fetches at once on refresh.
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class GSBannerView extends View implements GSAd {
	private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();

	GSBannerView(Context context) { super(context); }

	public void addListener(GSAdListener listener) { listeners.add(listener); }

	public void refresh() {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (GSAdListener listener : listeners) listener.onFetchedAd(this);
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getLayoutParams().width, getLayoutParams().height);
	}
}
