// Stand-in for NativeX's AdvertiserManager: app-run reports go nowhere.
package com.nativex.advertiser;

import android.content.Context;

public class AdvertiserManager {
	public static void initialize(Context context, boolean enable) { }
	public static void appWasRun(int appId) { }
	public static void release() { }
}
