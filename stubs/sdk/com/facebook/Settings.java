// Stand-in for the Facebook SDK's Settings; the install report goes nowhere.
package com.facebook;

import android.content.Context;

public final class Settings {
	/**
	 * Does nothing here; the real SDK reports the install to Facebook.
	 */
	public static void publishInstallAsync(Context context, String applicationId) { }
}
