// Stand-in for Millennial Media's MMAdViewSDK.
package com.millennialmedia.android;

import android.content.Context;

public class MMAdViewSDK {
	/** The stand-in keeps no ad cache on disk. */
	public static void resetCache(Context context) { }
}
