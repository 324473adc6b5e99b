/*
 * Runs v3 purchases through Purchase's hooks. doInitialize registers for activity results and
 * binds the store. onServiceConnected checks support and, when supported, replays the owned items
 * through handlePurchaseData. purchase remembers the item and opens the buy page, and
 * receivedActivityResult takes that item back to report the outcome. Each verified PURCHASED
 * record stores its purchase token, which consume later spends. service, billingSupported,
 * pendingItemID and purchaseTokens are shared between binder callbacks and callers, and are
 * guarded by this.
 */
package com.welronix.system.purchasing.googleV3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.purchasing.BillingService;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchasing on Google Play with In-app Billing v3, for delegates that consume items. It binds the
 * store's InAppBillingService, reports the items the user owns when connected, starts the store's
 * buy page for a purchase and takes its answer from the application's activity results
 * (request code BUY_REQUEST_CODE). Purchase data counts only when signed with the delegate's
 * public key.
 */
public class GooglePurchaseV3 extends Purchase implements ServiceConnection, ActivityResultListener {
	/** The activity request code of the store's buy page. */
	public static final int BUY_REQUEST_CODE = 10001;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private final PurchaseDelegate delegate;
	private IInAppBillingService service;
	private boolean billingSupported;
	/**
	 * Holds one item at a time, so a second purchase before the result arrives overwrites it.
	 */
	private String pendingItemID;
	/** Purchase tokens of the owned items, by item ID, for consume. */
	private final Map<String, String> purchaseTokens = new HashMap<String, String>();

	public GooglePurchaseV3(PurchaseDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void doInitialize() {
		final ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		app.runOnActivityResult(this);
		Intent intent = new Intent(Consts.IN_APP_BILLING_SERVICE_ACTION);
		intent.setPackage(Consts.MARKET_PACKAGE);
		boolean binding = false;
		try {
			binding = app.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.tagE("GooglePurchaseV3", "Cannot bind the billing service", e);
		}
		// Unbinding is arranged only after a successful bindService, since unbinding a connection
		// that was never bound throws.
		if (binding) {
			app.runBeforeShutdown(new Runnable() {
				public void run() {
					app.unbindService(GooglePurchaseV3.this);
				}
			});
		}
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
		boolean supported = false;
		try {
			// Billing counts as supported only when isBillingSupported answers 0 (RESULT_OK) for
			// in-app items. A null binder or a remote error leaves it false.
			supported = connected != null
					&& connected.isBillingSupported(API_VERSION, getPackageName(), ITEM_TYPE) == Consts.ResponseCode.RESULT_OK.ordinal();
		} catch (Exception e) {
			Log.tagE("GooglePurchaseV3", "Billing support check failed", e);
		}
		// The binder is stored even when billing is unsupported. purchase checks billingSupported
		// first, so an unsupported store is never asked for a buy intent.
		synchronized (this) {
			service = connected;
			billingSupported = supported;
		}
		Log.tagI("GooglePurchaseV3", "Billing supported reports %s", supported);
		if (supported) {
			restorePurchases();
		}
	}

	public synchronized void onServiceDisconnected(ComponentName name) {
		service = null;
		billingSupported = false;
	}

	@Override
	public boolean purchase(String itemID) {
		Analytics.logEvent("In App Purchase Started", "AndroidIAB:" + itemID, "key");
		IInAppBillingService store;
		synchronized (this) {
			// billingSupported is true only while a binder is connected, so passing this check
			// also means store is not null below.
			if (!billingSupported) {
				return false;
			}
			store = service;
			pendingItemID = itemID;
		}
		try {
			Bundle answer = store.getBuyIntent(API_VERSION, getPackageName(), itemID, ITEM_TYPE, "");
			int code = answer.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal());
			PendingIntent buyPage = answer.getParcelable("BUY_INTENT");
			if (code == Consts.ResponseCode.RESULT_OK.ordinal() && buyPage != null) {
				ConcreteApplication.getConcreteApplication().startIntentSenderForResult(buyPage.getIntentSender(), BUY_REQUEST_CODE, new Intent(), 0, 0, 0);
				return true;
			}
			// An item the user already owns is reported by re-reading the owned items, so the
			// delegate hears completedPurchase instead of a failure, and purchase returns true.
			if (code == RESULT_ITEM_ALREADY_OWNED) {
				restorePurchases();
				return true;
			}
			delegate.failedPurchase(itemID, Consts.ResponseCode.valueOf(code));
		} catch (Exception e) {
			Log.tagE("GooglePurchaseV3", "Cannot start the purchase of %s", e, itemID);
			delegate.failedPurchase(itemID, Consts.ResponseCode.RESULT_ERROR);
		}
		return false;
	}

	/** The buy page's answer: RESPONSE_CODE, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. */
	public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != BUY_REQUEST_CODE) {
			return;
		}
		String itemID;
		synchronized (this) {
			itemID = pendingItemID;
			pendingItemID = null;
		}
		// A result with no purchase in progress, or one already handled, is ignored.
		if (itemID == null) {
			return;
		}
		// A cancelled activity or missing data counts as a user cancel. With RESULT_OK but no
		// RESPONSE_CODE extra, 0 is assumed, which means success. Reading the extra as any Number
		// lets both int and long values give the code.
		Consts.ResponseCode code = Consts.ResponseCode.RESULT_USER_CANCELED;
		if (data != null && resultCode == Activity.RESULT_OK) {
			Object number = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
			code = Consts.ResponseCode.valueOf(number instanceof Number ? ((Number) number).intValue() : 0);
		}
		if (code == Consts.ResponseCode.RESULT_OK) {
			// Unsigned or unreadable data turns the store's success into RESULT_ERROR for the
			// delegate.
			if (!handlePurchaseData(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				delegate.failedPurchase(itemID, Consts.ResponseCode.RESULT_ERROR);
			}
		} else {
			delegate.failedPurchase(itemID, code);
		}
	}

	@Override
	public boolean consume(String itemID) {
		IInAppBillingService store;
		String token;
		synchronized (this) {
			store = service;
			token = purchaseTokens.get(itemID);
		}
		// Consuming needs a token recorded from a verified PURCHASED record. Without one, or while
		// disconnected, nothing is sent.
		if (store == null || token == null) {
			return false;
		}
		try {
			if (store.consumePurchase(API_VERSION, getPackageName(), token) == Consts.ResponseCode.RESULT_OK.ordinal()) {
				synchronized (this) {
					// The token is forgotten only after the store accepts the consume, so a failed
					// consume can be retried.
					purchaseTokens.remove(itemID);
				}
				return true;
			}
		} catch (Exception e) {
			Log.tagE("GooglePurchaseV3", "Cannot consume %s", e, itemID);
		}
		return false;
	}

	@Override
	public synchronized boolean isBillingSupported() {
		return billingSupported;
	}

	/** Reports every item the store says the user owns. */
	private void restorePurchases() {
		IInAppBillingService store;
		synchronized (this) {
			store = service;
		}
		try {
			// A null continuation token asks for the first page of owned items.
			Bundle owned = store.getPurchases(API_VERSION, getPackageName(), ITEM_TYPE, null);
			if (owned.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal()) != Consts.ResponseCode.RESULT_OK.ordinal()) {
				return;
			}
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index, and the loop stops at the end of
			// the shorter list.
			for (int i = 0; data != null && signatures != null && i < data.size() && i < signatures.size(); i++) {
				handlePurchaseData(data.get(i), signatures.get(i));
			}
		} catch (Exception e) {
			Log.tagE("GooglePurchaseV3", "Cannot restore purchases", e);
		}
	}

	/** Checks the signature and reports the purchase to the delegate; false if it does not count. */
	private boolean handlePurchaseData(String purchaseData, String signature) {
		// The key is whatever delegate.getSecretSauce() returns. A null or empty value rejects
		// everything.
		if (!BillingService.verifyPurchase(delegate.getSecretSauce(), purchaseData, signature)) {
			Log.tagW("GooglePurchaseV3", "Ignoring purchase data with a missing or wrong signature");
			return false;
		}
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			String itemID = purchase.getString("productId");
			String orderID = purchase.optString("orderId", null);
			Consts.PurchaseState state = Consts.PurchaseState.valueOf(purchase.optInt("purchaseState"));
			if (state == Consts.PurchaseState.PURCHASED) {
				synchronized (this) {
					// A missing purchaseToken stores null, which consume treats as nothing to
					// consume.
					purchaseTokens.put(itemID, purchase.optString("purchaseToken", null));
				}
				Analytics.logEvent("In App Purchase Completed", "AndroidIAB:" + itemID, "key", orderID, "orderID");
				delegate.completedPurchase(itemID, state, orderID, purchaseData);
			} else {
				delegate.completedAsCanceledOrRefunded(itemID, state, orderID);
			}
			return true;
		} catch (Exception e) {
			Log.tagE("GooglePurchaseV3", "Unreadable purchase data", e);
			return false;
		}
	}

	private static String getPackageName() {
		return ConcreteApplication.getConcreteApplication().getPackageName();
	}
}
