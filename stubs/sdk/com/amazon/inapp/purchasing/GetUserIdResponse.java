// Stand-in for Amazon In-App Purchasing's GetUserIdResponse.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
	public enum GetUserIdRequestStatus { SUCCESSFUL }
	private final String userId;

	GetUserIdResponse(String userId) { this.userId = userId; }
	/**
	 * Always SUCCESSFUL here; the real response can also be FAILED.
	 */
	public GetUserIdRequestStatus getUserIdRequestStatus() { return GetUserIdRequestStatus.SUCCESSFUL; }
	public String getUserId() { return userId; }
}
