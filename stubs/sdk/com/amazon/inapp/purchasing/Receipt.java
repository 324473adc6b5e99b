// Stand-in for Amazon In-App Purchasing's Receipt.
package com.amazon.inapp.purchasing;

/**
 * Lacks the real getItemType.
 */
public class Receipt {
	private final String sku, purchaseToken;

	Receipt(String sku, String purchaseToken) { this.sku = sku; this.purchaseToken = purchaseToken; }
	public String getSku() { return sku; }
	public String getPurchaseToken() { return purchaseToken; }
}
