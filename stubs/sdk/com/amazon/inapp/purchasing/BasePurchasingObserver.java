// Stand-in for Amazon In-App Purchasing's BasePurchasingObserver: receives the store's answers on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) { }
	public void onGetUserIdResponse(GetUserIdResponse response) { }
	public void onPurchaseResponse(PurchaseResponse response) { }
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) { }
}
