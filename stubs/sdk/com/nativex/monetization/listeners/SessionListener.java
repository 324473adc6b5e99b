// Stand-in for NativeX's SessionListener.
package com.nativex.monetization.listeners;

public interface SessionListener {
	void createSessionCompleted(boolean success, boolean havePreviousSession, String sessionId);
}
