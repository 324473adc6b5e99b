// Stand-in for the Facebook SDK's SessionState.
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	/**
	 * The real enum also has OPENED_TOKEN_UPDATED, which counts as opened.
	 */
	public boolean isOpened() { return this == OPENED; }
}
