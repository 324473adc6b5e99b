// Stand-in for PlayHaven's OpenRequest: the app-open report goes nowhere.
package com.playhaven.android.req;

import android.content.Context;

public class OpenRequest {
	public void send(Context context) { }
}
