// Stand-in for NativeX's ApplicationInputs.
package com.nativex.monetization;

public class ApplicationInputs {
	public void setAppId(int appId) { }
	public void setPackageName(String packageName) { }
}
