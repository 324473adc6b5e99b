/*
 * Wraps each v2 billing call in a Request whose bundle names the method, API version and package.
 * run sends the request on the bound service or queues it while binding, and onServiceConnected
 * empties the queue. The store answers twice. send gives the immediate bundle to Request.answered
 * and, for requests with expectsResponse, files the request by request ID so that a later
 * RESPONSE_CODE broadcast reaches Request.responded. IN_APP_NOTIFY leads to
 * GET_PURCHASE_INFORMATION with a fresh nonce. The resulting PURCHASE_STATE_CHANGED data is
 * verified, matched to that nonce, passed on order by order, then confirmed.
 */
package com.welronix.system.purchasing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;
import com.welronix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Google Play In-app Billing v2 client behind GooglePurchase. It binds the store's
 * MarketBillingService, sends it requests (queued until bound), and handles the store's answer
 * broadcasts (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED) through a receiver registered
 * in setContext. Purchase states count only when their data is signed with the key from
 * GooglePurchase.getPublicKey() and carries a nonce this client issued. When the store cannot be
 * bound, billing is reported unsupported.
 */
public class BillingService implements ServiceConnection {
	private static final int API_VERSION = 1;
	private static final SecureRandom random = new SecureRandom();

	private Context context;
	private IMarketBillingService service;
	private boolean binding;
	private BroadcastReceiver receiver;
	/**
	 * Requests made before the service connected, in call order; guarded by this.
	 */
	private final List<Request> pendingRequests = new ArrayList<Request>();
	/** Sent requests that wait for a RESPONSE_CODE broadcast, by request id. */
	private final Map<Long, Request> sentRequests = new HashMap<Long, Request>();
	/**
	 * Nonces issued by newNonce and not yet matched. Each is removed when purchase data carrying
	 * it arrives, so the same data is accepted only once.
	 */
	private final Set<Long> knownNonces = new HashSet<Long>();

	public BillingService() {
	}

	/** The context to bind from; also starts listening for the store's broadcasts. */
	public void setContext(Context context) {
		this.context = context;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				handleBroadcast(intent);
			}
		};
		IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_NOTIFY);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		// From API 33 a dynamically registered receiver must say whether other apps may send to
		// it. The broadcasts come from the store's package, so the receiver is registered as
		// exported.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/** Asks the store whether billing is supported; the answer goes to GooglePurchase.setBillingSupported. */
	public boolean checkBillingSupported() {
		return run(new Request(Consts.CHECK_BILLING_SUPPORTED) {
			@Override
			void answered(Bundle answer, Consts.ResponseCode code) {
				GooglePurchase purchase = getPurchase();
				if (purchase != null) {
					// Only RESULT_OK counts as supported. failed routes through answered, so a
					// bind failure also reports false.
					purchase.setBillingSupported(code == Consts.ResponseCode.RESULT_OK);
				}
			}

			@Override
			void failed(Consts.ResponseCode code) {
				answered(null, code);
			}
		});
	}

	/** Opens the store's buy page for the item; the result arrives as purchase state broadcasts. */
	public boolean requestPurchase(final String productId) {
		Request request = new Request(Consts.REQUEST_PURCHASE) {
			@Override
			void answered(Bundle answer, Consts.ResponseCode code) {
				GooglePurchase purchase = getPurchase();
				if (purchase == null) {
					return;
				}
				PendingIntent buyPage = answer.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
				// An OK answer without a buy page is passed to failed as RESULT_ERROR, so
				// failedPurchase never receives RESULT_OK.
				if (code == Consts.ResponseCode.RESULT_OK && buyPage != null) {
					purchase.launchBuyingPage(buyPage, new Intent());
				} else {
					failed(code == Consts.ResponseCode.RESULT_OK ? Consts.ResponseCode.RESULT_ERROR : code);
				}
			}

			@Override
			void responded(Consts.ResponseCode code) {
				// The buy page was already shown from answered, so the later broadcast matters
				// only when it reports an error.
				if (code != Consts.ResponseCode.RESULT_OK) {
					failed(code);
				}
			}

			@Override
			void failed(Consts.ResponseCode code) {
				GooglePurchase purchase = getPurchase();
				if (purchase != null) {
					purchase.failedPurchase(code, productId);
				}
			}
		};
		request.arguments.putString(Consts.BILLING_REQUEST_ITEM_ID, productId);
		request.expectsResponse = true;
		return run(request);
	}

	/** Asks the store for every purchase of this app; the end is reported to GooglePurchase.restorePurchasesComplete. */
	public boolean restoreTransactions() {
		Request request = new Request(Consts.RESTORE_TRANSACTIONS) {
			@Override
			void responded(Consts.ResponseCode code) {
				// Every RESPONSE_CODE, including RESULT_OK, ends the restore. The purchases
				// themselves arrive as PURCHASE_STATE_CHANGED broadcasts.
				failed(code);
			}

			@Override
			void failed(Consts.ResponseCode code) {
				GooglePurchase purchase = getPurchase();
				if (purchase != null) {
					purchase.restorePurchasesComplete(code);
				}
			}
		};
		// The nonce lets the restored purchase data pass the nonce check in purchaseStateChanged.
		request.arguments.putLong(Consts.BILLING_REQUEST_NONCE, newNonce());
		request.expectsResponse = true;
		return run(request);
	}

	/** Stops listening and releases the store's service. */
	public void unbind() {
		if (context == null) {
			return;
		}
		try {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
				receiver = null;
			}
			// A bind that is still pending is released too, because bindService already succeeded
			// even though onServiceConnected has not run.
			if (service != null || binding) {
				context.unbindService(this);
			}
		} catch (IllegalArgumentException e) {
			// not registered or bound
		}
		service = null;
		binding = false;
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		List<Request> requests;
		synchronized (this) {
			// The queue is copied and cleared under the lock and sent outside it, so a run on
			// another thread can meanwhile add to a fresh queue.
			binding = false;
			service = IMarketBillingService.Stub.asInterface(binder);
			requests = new ArrayList<Request>(pendingRequests);
			pendingRequests.clear();
		}
		for (Request request : requests) {
			// asInterface returns null for a null binder, and the queued requests then fail as
			// unavailable instead of waiting.
			if (service != null) {
				send(request);
			} else {
				request.failed(Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
			}
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	/**
	 * Whether signedData is signed (SHA1withRSA) by the key whose X.509 encoding is
	 * base64PublicKey. False when any of them is missing or malformed.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// An empty key fails too, so without a key no purchase is ever accepted.
		if (base64PublicKey == null || base64PublicKey.length() == 0 || signedData == null || signature == null) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the JSON text exactly as received, so the
			// text must be checked before any parsing or reformatting.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.tagW("BillingService", "Signature check failed: %s", e);
			return false;
		}
	}

	private static GooglePurchase getPurchase() {
		Purchase purchase = Purchase.sharedInstance();
		return purchase instanceof GooglePurchase ? (GooglePurchase) purchase : null;
	}

	private long newNonce() {
		long nonce = random.nextLong();
		synchronized (knownNonces) {
			knownNonces.add(nonce);
		}
		return nonce;
	}

	/** Sends the request now if bound, else queues it and binds. False if the store cannot be bound. */
	private boolean run(Request request) {
		synchronized (this) {
			// If the service is bound, the request is sent now. If a bind is under way, the
			// request joins the queue and run returns true. Otherwise bindMarket is tried; if it
			// fails, the request leaves the queue, fails as RESULT_BILLING_UNAVAILABLE, and run
			// returns false.
			if (service == null) {
				pendingRequests.add(request);
				if (binding) {
					return true;
				}
				binding = bindMarket();
				if (binding) {
					return true;
				}
				pendingRequests.remove(request);
			}
		}
		if (service == null) {
			request.failed(Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
			return false;
		}
		return send(request);
	}

	private boolean bindMarket() {
		if (context == null) {
			return false;
		}
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
		// Limiting the intent to the store's package makes it explicit, which bindService requires
		// from API 21.
		intent.setPackage(Consts.MARKET_PACKAGE);
		try {
			return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.tagE("BillingService", "Cannot bind the billing service", e);
			return false;
		}
	}

	private boolean send(Request request) {
		IMarketBillingService market = service;
		if (market == null) {
			request.failed(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			return false;
		}
		Bundle answer;
		try {
			answer = market.sendBillingRequest(request.arguments);
		} catch (RemoteException e) {
			Log.tagE("BillingService", "Billing request %s failed", e, request.method);
			// A remote failure marks the service as gone, so the next run binds again instead of
			// reusing the dead binder.
			service = null;
			request.failed(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			return false;
		}
		// A missing code counts as RESULT_ERROR. The enum order matches the store's numbers, so
		// code 0 is RESULT_OK.
		Consts.ResponseCode code = Consts.ResponseCode.valueOf(answer.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
		long requestId = answer.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
		// The request is filed before answered runs. Requests the store refused are never filed.
		if (code == Consts.ResponseCode.RESULT_OK && request.expectsResponse) {
			synchronized (sentRequests) {
				sentRequests.put(requestId, request);
			}
		}
		request.answered(answer, code);
		return code == Consts.ResponseCode.RESULT_OK;
	}

	private void handleBroadcast(Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			Request request;
			synchronized (sentRequests) {
				// A missing request ID (-1) or an unknown one finds nothing, and the broadcast is
				// dropped. Removing the entry means each request hears at most one broadcast.
				request = sentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
			}
			if (request != null) {
				request.responded(Consts.ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
			}
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			// Each IN_APP_NOTIFY fetches the details of that notification with a new nonce.
			Request request = new Request(Consts.GET_PURCHASE_INFORMATION);
			request.arguments.putLong(Consts.BILLING_REQUEST_NONCE, newNonce());
			request.arguments.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, new String[] { intent.getStringExtra(Consts.NOTIFICATION_ID) });
			run(request);
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA), intent.getStringExtra(Consts.INAPP_SIGNATURE));
		}
	}

	/** Reports each order of verified purchase data to GooglePurchase, then confirms their notifications. */
	private void purchaseStateChanged(String signedData, String signature) {
		GooglePurchase purchase = getPurchase();
		// The signature is checked before parsing, so unverified data never reaches the nonce set
		// or GooglePurchase.
		if (purchase == null || !verifyPurchase(purchase.getPublicKey(), signedData, signature)) {
			Log.tagW("BillingService", "Ignoring purchase data with a missing or wrong signature");
			return;
		}
		List<String> notifyIds = new ArrayList<String>();
		try {
			JSONObject data = new JSONObject(signedData);
			boolean knownNonce;
			synchronized (knownNonces) {
				// optLong gives 0 for a missing nonce, which matches only if newNonce ever issued
				// 0.
				knownNonce = knownNonces.remove(data.optLong("nonce"));
			}
			if (!knownNonce) {
				Log.tagW("BillingService", "Ignoring purchase data with an unknown nonce");
				return;
			}
			JSONArray orders = data.optJSONArray("orders");
			// A missing orders array reports nothing and sends no confirmation.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				purchase.completePurchase(this, Consts.PurchaseState.valueOf(order.getInt("purchaseState")), order.getString("productId"),
						order.optString("orderId", null), order.optLong("purchaseTime"));
				// Only orders with a notificationId are confirmed. A parse failure on any order
				// returns before the confirmation is sent.
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
			}
		} catch (Exception e) {
			Log.tagE("BillingService", "Unreadable purchase data", e);
			return;
		}
		if (!notifyIds.isEmpty()) {
			Request confirm = new Request(Consts.CONFIRM_NOTIFICATIONS);
			confirm.arguments.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds.toArray(new String[notifyIds.size()]));
			run(confirm);
		}
	}

	/** One request to the store, with what to do with its answers. */
	private class Request {
		final String method;
		final Bundle arguments = new Bundle();
		/** Whether the store answers again with a RESPONSE_CODE broadcast. */
		boolean expectsResponse;

		/**
		 * Reads the outer context, so setContext must be called before any request is built.
		 */
		Request(String method) {
			this.method = method;
			arguments.putString(Consts.BILLING_REQUEST_METHOD, method);
			arguments.putInt(Consts.BILLING_REQUEST_API_VERSION, API_VERSION);
			arguments.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, context.getPackageName());
		}

		/** The store's immediate answer. */
		void answered(Bundle answer, Consts.ResponseCode code) {
			if (code != Consts.ResponseCode.RESULT_OK) {
				failed(code);
			}
		}

		/** The store's later RESPONSE_CODE broadcast. */
		void responded(Consts.ResponseCode code) {
		}

		/** The request could not be made, or the store refused it. */
		void failed(Consts.ResponseCode code) {
			Log.tagW("BillingService", "Billing request %s failed: %s", method, code);
		}
	}
}
