// Stand-in for Amazon In-App Purchasing's PurchaseResponse.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum PurchaseRequestStatus { SUCCESSFUL, ALREADY_ENTITLED, FAILED, INVALID_SKU }
	private final String requestId, userId;
	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
		this.requestId = requestId; this.userId = userId; this.status = status; this.receipt = receipt;
	}
	public String getRequestId() { return requestId; }
	public String getUserId() { return userId; }
	public PurchaseRequestStatus getPurchaseRequestStatus() { return status; }
	public Receipt getReceipt() { return receipt; }
}
