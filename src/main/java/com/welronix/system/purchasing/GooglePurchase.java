/*
 * Implements Purchase for Google Play through a BillingService, which reports back through
 * setBillingSupported, completePurchase, failedPurchase and restorePurchasesComplete. Billing
 * support may still be unknown right after it is checked. A restore requested in that state is
 * parked in runAfterBillingSupportKnown and runs when setBillingSupported arrives. A shared
 * preference records a successful restore so later initializations skip it, and the service is
 * unbound before application shutdown.
 */
package com.welronix.system.purchasing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Log;

/**
 * This is the implementation for purchasing on Google Play.
 * 
 * @see AmazonPurchase
 */
class GooglePurchase extends Purchase {
	private PurchaseDelegate delegate;
	private BillingService mBillingService;
	/**
	 * False until setBillingSupported reports true, so purchase() returns false while support is
	 * still unknown.
	 */
	private boolean inAppBillingSupported;
	private boolean billingSupportKnown;
	/**
	 * Pending restore, set only while support is unknown and cleared after it runs.
	 */
	private Runnable runAfterBillingSupportKnown;
	private static final String AlreadyRestoredPurchasesKey = "com.welronix.system.Purchase.restored"; //$NON-NLS-1$
	
	GooglePurchase(PurchaseDelegate delegate) {
		this.delegate = delegate;
	}
	
	@Override
	protected void doInitialize() {
		mBillingService = new BillingService();
		mBillingService.setContext(ConcreteApplication.getConcreteApplication());
		
		// Check if billing is supported.
		mBillingService.checkBillingSupported();
		// Runs right after the support check, so it either restores immediately or defers to the
		// callback.
		restorePurchases();
		
		ConcreteApplication.getConcreteApplication().runBeforeShutdown(new Runnable() {

			public void run() {
				if (mBillingService != null) {
					mBillingService.unbind();
				}
			}
		});
	}
	
	/**
	 * Handles initiating a purchase.
	 */
	public synchronized boolean purchase(String itemId) {
		Analytics.logEvent("In App Purchase Started", "AndroidIAB:"+itemId, "key");

		// The service is asked again, but the result comes from whatever setBillingSupported has
		// recorded so far.
		mBillingService.checkBillingSupported();
		boolean result = isBillingSupported();		
		if (result) {
			result = mBillingService.requestPurchase(itemId);
		}
		return result;
	}

	private synchronized boolean restorePurchases() {
		Log.tagI("Purchase", "Beginning to restore purchases"); //$NON-NLS-1$ //$NON-NLS-2$
		// Skipped, returning false, once a restore has finished with RESULT_OK.
		if (!Preferences.getSharedPreferences().getBoolean(AlreadyRestoredPurchasesKey)) {
			Log.tagI("Purchase", "Attempting to restore purchases"); //$NON-NLS-1$ //$NON-NLS-2$
			boolean result = true;
			mBillingService.checkBillingSupported();
			if (billingSupportKnown) {
				result = isBillingSupported();
				if (result) {
					result = mBillingService.restoreTransactions();
				}
			}
			else {
				// While support is unknown the restore is deferred and true is returned without it
				// having started.
				runAfterBillingSupportKnown = new Runnable() {
					
					public void run() {
						if (isBillingSupported()) {
							mBillingService.restoreTransactions();
						}
					}
				};
			}
			return result;
		}
		return false;
	}
	
	public synchronized boolean isBillingSupported() {
		return inAppBillingSupported;
	}
	
	@Override
	public boolean consume(String sku) {
		return true;
	}
	
	/**
	 * Gets the public key from the PurchaseDelegate
	 * 
	 * @return The public key, or an empty string if there is no delegate.
	 */
	public String getPublicKey() {
		return delegate == null ? "" : delegate.getSecretSauce();
	}
	
	/**
	 * Callback to tell us that an item has been purchased.
	 * @param billingService The billing service that called the callback.  Ignored.
	 * @param purchaseState The final state of the purchase.
	 * @param itemId The SKU of the item purchased.
	 * @param orderId An order ID.
	 * @param purchaseTime The time of the purchase.  Ignored. 
	 */
	public void completePurchase(BillingService billingService,
			Consts.PurchaseState purchaseState, String itemId, String orderId, long purchaseTime) {
		Log.tagI("Purchase", "Completed purchase of " + itemId + ": " + purchaseState); //$NON-NLS-1$ //$NON-NLS-2$
		// Any other state goes to completedAsCanceledOrRefunded and is not logged to analytics as
		// a completed purchase.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			Analytics.logEvent("In App Purchase Completed", "AndroidIAB:"+itemId, "key", orderId, "orderID");
			delegate.completedPurchase(itemId, purchaseState, orderId, null);
		}
		else {
			delegate.completedAsCanceledOrRefunded(itemId, purchaseState, orderId);
		}
	}
	
	/**
	 * Opens the purchaes page
	 */
	public void launchBuyingPage(PendingIntent pendingIntent, Intent intent) {
		try {
			ConcreteApplication.getConcreteApplication().startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0,0);
		} catch (IntentSender.SendIntentException e) {
			Log.tagE("Purchase", "Error launching buying page", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Sets whether billing is supported.
	 */
	public synchronized void setBillingSupported(boolean supported) {
		Log.tagI("Purchase", "Billing supported reports %s", supported); //$NON-NLS-1$ //$NON-NLS-2$
		this.inAppBillingSupported = supported;
		// The deferred restore runs inside this synchronized method, after the new support value
		// is stored.
		this.billingSupportKnown = true;
		if (runAfterBillingSupportKnown != null) {
			runAfterBillingSupportKnown.run();
			runAfterBillingSupportKnown = null;
		}
	}
	
	/**
	 * Called when a purchase fails.  Delegates to the PurchaseDelegate.
	 */
	public void failedPurchase(Object reportedResponseCode, String itemId) {
		Log.tagI("Purchase", "Failed purchase of " + itemId + ": " + reportedResponseCode); //$NON-NLS-1$ //$NON-NLS-2$
		delegate.failedPurchase(itemId, reportedResponseCode);
	}

	/**
	 * Called when restoring purchases finishes.
	 */
	public void restorePurchasesComplete(Consts.ResponseCode responseCode) {
		Log.tagI("Purchase", "Attempted to restore purchases: " + responseCode);
		// Only RESULT_OK marks restores as done; any other code leaves the flag false, so the next
		// initialization tries again.
		Preferences.getSharedPreferences().set(AlreadyRestoredPurchasesKey, responseCode == Consts.ResponseCode.RESULT_OK);
	}
}
