/*
 * Holds the names and codes shared by the billing clients. The two enums map the store's integer
 * codes to names by declaration order. The strings are the service actions, broadcast actions,
 * extras and bundle keys that BillingService and GooglePurchaseV3 write into and read from the
 * store's bundles and intents.
 */
package com.welronix.system.purchasing;

/**
 * Values of the Google Play In-app Billing protocol (v2, and v3 where they agree), shared by all
 * stores' Purchase implementations.
 */
public class Consts {
	/** The state of a purchase, as the store reports it (0, 1, 2). */
	public enum PurchaseState {
		/**
		 * Declaration order is the protocol's numbering, so reordering or inserting constants
		 * changes what every received number means.
		 */
		PURCHASED, CANCELED, REFUNDED;

		/** The state for the store's number; unknown numbers count as CANCELED. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// For example, 0 gives PURCHASED and 2 gives REFUNDED, while 3 or -1 fall back to
			// CANCELED, so an unknown state never counts as a purchase.
			return index >= 0 && index < values.length ? values[index] : CANCELED;
		}
	}

	/** The store's answer to a request (0 to 6). */
	public enum ResponseCode {
		/**
		 * RESULT_OK must stay first, because callers compare raw numbers with RESULT_OK.ordinal().
		 */
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** The code for the store's number; unknown numbers count as RESULT_ERROR. */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			// For example, 4 gives RESULT_ITEM_UNAVAILABLE and 7 gives RESULT_ERROR.
			// GooglePurchaseV3 checks its raw 7 before calling this, since this mapping would lose
			// it.
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}

	/** The package of the Google Play store, which hosts the billing services. */
	public static final String MARKET_PACKAGE = "com.android.vending";
	/**
	 * The v2 service that BillingService binds. The next action is the v3 service that
	 * GooglePurchaseV3 binds.
	 */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String IN_APP_BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	// v2 broadcasts from the store, and their extras
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// v2 request bundle keys and values
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
}
