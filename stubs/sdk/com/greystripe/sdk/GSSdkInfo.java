// Stand-in for Greystripe's GSSdkInfo: a hash of the device's ANDROID_ID.
package com.greystripe.sdk;

import android.content.Context;
import android.provider.Settings;

public final class GSSdkInfo {
	public static String getHashedDeviceId(Context context) {
		return Integer.toHexString(String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).hashCode());
	}
}
