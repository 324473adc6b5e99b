// Stand-in for the TapForTap SDK (the ad point's marker class); the stand-in needs no API key.
package com.tapfortap;

import android.content.Context;

public class TapForTap {
	public static void initialize(Context context, String apiKey) { }
}
