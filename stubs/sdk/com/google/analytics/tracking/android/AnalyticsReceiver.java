// Stand-in for Google Analytics v2's AnalyticsReceiver (install referrer): the referrer is only logged.
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AnalyticsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) { android.util.Log.d("AnalyticsReceiver", "referrer " + intent.getStringExtra("referrer")); }
}
