// Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL }
	private final String userId;
	private final Set<Receipt> receipts;
	private final Offset offset;

	PurchaseUpdatesResponse(String userId, Set<Receipt> receipts, Offset offset) {
		this.userId = userId; this.receipts = receipts; this.offset = offset;
	}
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return PurchaseUpdatesRequestStatus.SUCCESSFUL; }
	public Set<Receipt> getReceipts() { return receipts; }
	/**
	 * Here no SKU is ever revoked, and isMore is always false.
	 */
	public Set<String> getRevokedSkus() { return Collections.emptySet(); }
	public String getUserId() { return userId; }
	public Offset getOffset() { return offset; }
	public boolean isMore() { return false; }
}
