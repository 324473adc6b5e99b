// Stand-in for the Parse SDK's Parse: there is no Parse server, so initialization only takes note.
package com.parse;

import android.content.Context;

public class Parse {
	public static void initialize(Context context, String applicationId, String clientKey) {
		android.util.Log.d("Parse", "initialized for " + applicationId);
	}
}
