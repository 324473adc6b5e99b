// Stand-in for PlayHaven's PlayHaven (the ad point's marker class); the stand-in needs no credentials.
package com.playhaven.android;

import android.content.Context;

public class PlayHaven {
	public static void configure(Context context, String token, String secret) { }
}
