/*
 * Implements Purchase on the Amazon in-app purchasing library. Initialization registers an
 * observer and requests the user id, and that response starts a purchase-updates request from the
 * offset saved for that user. purchase() records each request id against its SKU in a shared map.
 * The observer looks the SKU up again when the response arrives and forwards the outcome to the
 * delegate. Updates responses report owned and revoked SKUs, save the new offset and request
 * further pages while more are available.
 */
package com.welronix.system.purchasing;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Log;

import java.util.HashMap;
import java.util.Set;

class AmazonPurchase extends Purchase {

	private static final String PREFERENCES_NAME = "AmazonPurchasePreferences";

	/**
	 * Static and shared across instances, guarded by synchronizing on the map itself; an entry is
	 * removed when its response arrives.
	 */
	private static HashMap<String, String> requestIdToSkuMap = new HashMap<String, String>();

	private PurchaseDelegate delegate;
	private Preferences preferences;
	private AmazonPurchasingObserver observer;

	public AmazonPurchase(PurchaseDelegate delegate)
	{
		this.delegate = delegate;
	}

	@Override
	protected void doInitialize() {
		preferences = Preferences.getPreferences(PREFERENCES_NAME);
		observer = new AmazonPurchasingObserver();
		PurchasingManager.registerObserver(observer);
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public boolean purchase(String sku) {
		Analytics.logEvent("In App Purchase Started", "AmazonIAP:"+sku, "key");
		
		synchronized (requestIdToSkuMap) {
			// The request id returned by the library is the key its response will carry.
			requestIdToSkuMap.put(PurchasingManager.initiatePurchaseRequest(sku), sku);
		}
		
		return true;
	}

	@Override
	public boolean isBillingSupported() {
		return true;
	}

	@Override
	public boolean consume(String sku) {
		return true;
	}
	
	private class AmazonPurchasingObserver extends BasePurchasingObserver {
		public AmazonPurchasingObserver() {
			super(ConcreteApplication.getConcreteApplication());
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			String sku;
			synchronized (requestIdToSkuMap) {
				String requestId = purchaseResponse.getRequestId();
				sku = requestIdToSkuMap.get(requestId);
				// The SKU is null when the request id was never recorded here, and that null is
				// passed on to the delegate.
				requestIdToSkuMap.remove(requestId);
				Log.d("AmazonPurchase.onPurchaseResponse (requestId=%s;  sku=%s; status=%s)", 
						requestId, sku, purchaseResponse.getPurchaseRequestStatus());
			}

			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
				Analytics.logEvent("In App Purchase Completed", "AmazonIAP:"+sku, "key",
						purchaseResponse.getReceipt().getPurchaseToken(), "purchaseToken",
						purchaseResponse.getUserId(), "userId");
				//$FALL-THROUGH$ from SUCCESSFUL to
			case ALREADY_ENTITLED:
				// Reached for both SUCCESSFUL and ALREADY_ENTITLED, so an item already owned is
				// reported as purchased, without order id or signed data.
				delegate.completedPurchase(sku, Consts.PurchaseState.PURCHASED, null, null);
				break;
			
			case FAILED:
				// Every failed request is reported with the user-canceled response code.
				delegate.failedPurchase(sku, Consts.ResponseCode.RESULT_USER_CANCELED);
				break;
			case INVALID_SKU:
				delegate.failedPurchase(sku, "Invalid product sku (" + sku + ")");
				break;
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(
				PurchaseUpdatesResponse purchaseUpdatesResponse) {
			Log.d("AmazonPurchase.onPurchaseUpdatesResponse (status=%s)", purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
			
			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
				for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
					delegate.completedPurchase(receipt.getSku(),
							Consts.PurchaseState.PURCHASED, null, null);
				}

				for (String revokedSku : purchaseUpdatesResponse.getRevokedSkus()) {
					delegate.completedAsCanceledOrRefunded(revokedSku,
							Consts.PurchaseState.CANCELED, null);
				}

				// The offset is stored under the user id, so the next user-id response resumes
				// from here.
				preferences.set(purchaseUpdatesResponse.getUserId(),
						purchaseUpdatesResponse.getOffset().toString());

				if (purchaseUpdatesResponse.isMore()) {
					// purchase updates response may contain more information
					PurchasingManager.initiatePurchaseUpdatesRequest(
							purchaseUpdatesResponse.getOffset());
				}
				break;

			default:
				// AMAZON TODO Handle unsuccessful purchase updates
			}
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
			Log.d("AmazonPurchase.onGetUserIdResponse (status=%s)", getUserIdResponse.getUserIdRequestStatus());

			switch (getUserIdResponse.getUserIdRequestStatus()) {
			case SUCCESSFUL:
				String userId = getUserIdResponse.getUserId();
				// A user with no saved offset is queried from the beginning.
				String offset = preferences.getString(userId);

				PurchasingManager.initiatePurchaseUpdatesRequest(
						offset == null ? Offset.BEGINNING : Offset.fromString(offset));
				break;

			default:
				// AMAZON TODO How to handle other error?
			}
		}
	}
}
