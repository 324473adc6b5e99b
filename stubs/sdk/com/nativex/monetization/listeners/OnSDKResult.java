// Stand-in for NativeX's OnSDKResult.
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.SDKResult;

public interface OnSDKResult {
	void onResult(SDKResult result, Integer data);
}
