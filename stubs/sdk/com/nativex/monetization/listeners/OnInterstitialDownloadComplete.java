// Stand-in for NativeX's OnInterstitialDownloadComplete.
package com.nativex.monetization.listeners;

public interface OnInterstitialDownloadComplete {
	void downloadComplete(boolean success);
}
