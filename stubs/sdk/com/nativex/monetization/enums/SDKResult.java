// Stand-in for NativeX's SDKResult.
package com.nativex.monetization.enums;

public enum SDKResult { ACTION_COMPLETE, LEAVING_APPLICATION }
