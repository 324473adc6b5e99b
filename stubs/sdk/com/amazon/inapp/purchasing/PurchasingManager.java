// Stand-in for Amazon In-App Purchasing's PurchasingManager: a local store that answers every purchase unpaid
// (FAILED) unless a test has called setPaidForTest for that SKU.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PurchasingManager {
	private static final String USER_ID = "standInUser";
	/** SKUs a test has marked paid, in the order they were paid: the user's purchase history. */
	private static final List<String> paidSkus = new ArrayList<String>();
	private static BasePurchasingObserver observer;
	private static int lastRequestId;

	/** Test hook: from now on purchases of this SKU answer SUCCESSFUL and purchase updates list its receipt. */
	public static synchronized void setPaidForTest(String sku) {
		if (!paidSkus.contains(sku)) paidSkus.add(sku);
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) { observer = purchasingObserver; }

	public static String initiateGetUserIdRequest() {
		post(() -> observer.onGetUserIdResponse(new GetUserIdResponse(USER_ID)));
		return nextRequestId();
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		String requestId = nextRequestId();
		boolean paid = paidSkus.contains(sku);
		// An unpaid SKU answers FAILED at once, with no purchase dialog; the real store shows its
		// purchase flow first.
		PurchaseResponse response = new PurchaseResponse(requestId, USER_ID, paid ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
				: PurchaseResponse.PurchaseRequestStatus.FAILED, paid ? new Receipt(sku, "token-" + sku) : null);
		post(() -> observer.onPurchaseResponse(response));
		return requestId;
	}

	/** Answers the receipts paid since the offset, and the offset after them. */
	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		// Offsets here are receipt counts: with a, b, c paid, offset 1 answers b and c, then
		// offset 3.
		for (String sku : paidSkus.subList(Math.min(Integer.parseInt(offset.toString()), paidSkus.size()), paidSkus.size())) {
			receipts.add(new Receipt(sku, "token-" + sku));
		}
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(USER_ID, receipts, Offset.fromString(String.valueOf(paidSkus.size())));
		post(() -> observer.onPurchaseUpdatesResponse(response));
		return nextRequestId();
	}

	private static synchronized String nextRequestId() { return String.valueOf(++lastRequestId); }

	private static void post(Runnable answer) { new Handler(Looper.getMainLooper()).post(answer); }
}
