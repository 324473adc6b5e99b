// Stand-in for the Google Play store app's billing services (In-app Billing v2 and v3), for tests.
// The app reaches it only when a test binds v2 / v3 in place of the store's services (bind intents:
// package PACKAGE, actions V2_BIND_ACTION / V3_BIND_ACTION). It supports billing, owns nothing and
// answers every purchase as canceled by the user (unpaid), until the test itself calls
// answerPaid(key): then purchases succeed and their data is signed with that key, so they pass the
// app's signature check only if the key matches the app's public key (PurchaseDelegate.getSecretSauce).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInPlayStore {
	public static final String PACKAGE = "com.android.vending";
	public static final String V2_BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String V3_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3, RESULT_DEVELOPER_ERROR = 5,
			RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private PrivateKey signingKey;
	private long nextId = 1;
	/** Paid orders by notification id (v2) or purchase token (v3). */
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	private Intent lastBuyResult;

	/** @param context The app's context: v2 answers are broadcast to its package. */
	public StandInPlayStore(Context context) {
		this.context = context;
	}

	/** The test's call: from now on purchases are paid, their data signed with signingKey (SHA1withRSA). */
	public synchronized void answerPaid(PrivateKey signingKey) {
		this.signingKey = signingKey;
	}

	/**
	 * v3: the result data the buy page would return for the last getBuyIntent (give it to the
	 * activity's onActivityResult with RESULT_OK); null if there was none.
	 */
	public synchronized Intent takeBuyResult() {
		Intent result = lastBuyResult;
		lastBuyResult = null;
		return result;
	}

	/** In-app Billing v2 (answers through broadcasts to the app, as the store did). */
	public final IMarketBillingService.Stub v2 = new IMarketBillingService.Stub() {
		public Bundle sendBillingRequest(Bundle request) {
			synchronized (StandInPlayStore.this) {
				String type = request.getString("BILLING_REQUEST");
				long requestId = nextId++;
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putLong("REQUEST_ID", requestId);
				if ("CHECK_BILLING_SUPPORTED".equals(type)) {
				} else if ("REQUEST_PURCHASE".equals(type)) {
					// Nothing ever shows the buy page here: the outcome is broadcast at once,
					// canceled unless answerPaid set a key, whereas the real store waits for the
					// user.
					answer.putParcelable("PURCHASE_INTENT", buyPage());
					if (signingKey == null) {
						sendResponseCode(requestId, RESULT_USER_CANCELED);
					} else {
						String notificationId = "notify" + requestId;
						orders.put(notificationId, order(request.getString("ITEM_ID"), notificationId));
						sendResponseCode(requestId, RESULT_OK);
						Intent notify = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
						notify.putExtra("notification_id", notificationId);
						send(notify);
					}
				} else if ("GET_PURCHASE_INFORMATION".equals(type)) {
					ArrayList<JSONObject> found = new ArrayList<JSONObject>();
					String[] ids = request.getStringArray("NOTIFY_IDS");
					for (int i = 0; ids != null && i < ids.length; i++) {
						if (orders.containsKey(ids[i])) {
							found.add(orders.get(ids[i]));
						}
					}
					sendPurchaseStateChanged(request.getLong("NONCE"), found);
				} else if ("RESTORE_TRANSACTIONS".equals(type)) {
					if (!orders.isEmpty()) {
						sendPurchaseStateChanged(request.getLong("NONCE"), new ArrayList<JSONObject>(orders.values()));
					}
					sendResponseCode(requestId, RESULT_OK);
				} else if (!"CONFIRM_NOTIFICATIONS".equals(type)) {
					answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
				}
				return answer;
			}
		}
	};

	/** In-app Billing v3 (the buy page's answer is taken with takeBuyResult). */
	public final IInAppBillingService.Stub v3 = new IInAppBillingService.Stub() {
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Only type inapp counts as supported here; the real v3 service can also support subs.
			return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			synchronized (StandInPlayStore.this) {
				Bundle answer = new Bundle();
				for (JSONObject order : orders.values()) {
					if (sku.equals(order.optString("productId"))) {
						answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
						return answer;
					}
				}
				// The buy page's result is fixed now, at request time, and held for takeBuyResult;
				// the real store decides it only after the user acts on the page.
				Intent result = new Intent();
				if (signingKey == null) {
					result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
				} else {
					String token = "token" + nextId;
					JSONObject order = order(sku, null);
					put(order, "purchaseToken", token);
					put(order, "developerPayload", developerPayload);
					orders.put(token, order);
					result.putExtra("RESPONSE_CODE", RESULT_OK);
					result.putExtra("INAPP_PURCHASE_DATA", order.toString());
					result.putExtra("INAPP_DATA_SIGNATURE", sign(order.toString()));
				}
				lastBuyResult = result;
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putParcelable("BUY_INTENT", buyPage());
				return answer;
			}
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			synchronized (StandInPlayStore.this) {
				// continuationToken and type are ignored and no INAPP_CONTINUATION_TOKEN is
				// returned, so every owned v3 order comes in one page, whereas the real store may
				// split the list.
				ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
				for (JSONObject order : orders.values()) {
					if (order.has("purchaseToken")) {
						skus.add(order.optString("productId"));
						data.add(order.toString());
						signatures.add(sign(order.toString()));
					}
				}
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return answer;
			}
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (StandInPlayStore.this) {
				return orders.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	private JSONObject order(String sku, String notificationId) {
		JSONObject order = new JSONObject();
		put(order, "notificationId", notificationId);
		put(order, "orderId", "standin." + (nextId++));
		put(order, "packageName", context.getPackageName());
		put(order, "productId", sku);
		put(order, "purchaseTime", System.currentTimeMillis());
		put(order, "purchaseState", 0);
		return order;
	}

	private static void put(JSONObject object, String key, Object value) {
		try {
			object.putOpt(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A buy page nothing answers: the stand-in decides the outcome itself. */
	private PendingIntent buyPage() {
		return PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.STAND_IN_BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE);
	}

	/** Unpaid answers carry no valid signature. */
	private String sign(String data) {
		if (signingKey == null) {
			// With no key, data here gets an empty signature.
			return "";
		}
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(signingKey);
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void sendResponseCode(long requestId, int responseCode) {
		Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		send(intent);
	}

	private void sendPurchaseStateChanged(long nonce, ArrayList<JSONObject> found) {
		JSONObject data = new JSONObject();
		put(data, "nonce", nonce);
		put(data, "orders", new JSONArray(found));
		Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
		intent.putExtra("inapp_signed_data", data.toString());
		intent.putExtra("inapp_signature", sign(data.toString()));
		send(intent);
	}

	private void send(Intent intent) {
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
