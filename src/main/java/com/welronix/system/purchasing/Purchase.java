/*
 * Chooses one purchasing implementation for the store the app was installed from and keeps it as a
 * single static instance. initialize() reads the store type and creates the matching
 * implementation: GooglePurchaseV3 or GooglePurchase, depending on whether the delegate consumes
 * items, AmazonPurchase, FortumoPurchase, or NullPurchase for any other store. Only after that
 * does it call doInitialize. Results reach the caller through the PurchaseDelegate.
 */
package com.welronix.system.purchasing;

import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.purchasing.fortumo.FortumoPurchase;
import com.welronix.system.purchasing.googleV3.GooglePurchaseV3;

/**
 * API for handling in-app purchases.  This class abstracts away the differences between various implementations of in-app
 * purchasing, such as Google Play, Amazon AppStore, Fortumo, Etc.<p>
 * 
 * To use this, first call Purchase.initialize() and obtain an instance of Purchase via the sharedInstance() method.<br>
 * 
 * Then call the purchase() method to purchase items.<p>
 * 
 * Information about the purchase will be sent to the delegate.
 *
 */
public abstract class Purchase {
	
	public static interface PurchaseDelegate {		
		/**
		 * Whether this delegate consumes items.  On Google Play, returning true selects the V3 billing implementation.
		 */
		boolean consumesItems();
		
		/**
		 * Returns the public key used for Google Play billing.
		 */
		String getSecretSauce();
		
		/**
		 * Called after a successful purchase (or after the library has reported that an already-acquired
		 * item is owned).
		 * 
		 * @param itemID SKU of the item
		 * @param state State of the purchase
		 * @param orderId Order ID, if any
		 * @param signedData Signed data, if any
		 */
		void completedPurchase(String itemID, Consts.PurchaseState state, String orderId, String signedData);
		
		/**
		 * Called after a failed purchase.
		 */
		void failedPurchase(String itemId, Object reportedResponseCode);
		
		/***
		 * Whether an item is canceled or refunded.
		 * 
		 * @param sku SKU of item
		 * @param purchaseState State of the purchase
		 * @param orderId Order ID, if any
		 */
		void completedAsCanceledOrRefunded(String sku, Consts.PurchaseState purchaseState, String orderId);
	}
	
	/**
	 * Replaced on every initialize() call; the previous implementation is not shut down here.
	 */
	private static Purchase instance;
	
	/**
	 * Initializes purchasing for the store the app was installed from.  The store must already be known
	 * (by initializing analytics), otherwise an IllegalStateException is thrown.
	 * 
	 * @param delegate The Delegate to be used for sending information about in-app purchases.
	 */
	public static void initialize(PurchaseDelegate delegate) {
		AppInstanceInfo.StoreType store = AppInstanceInfo.getStore();
		if (store != null) {
			switch (store) {
				case GOOGLE:
					if (delegate.consumesItems()) {
						instance = new GooglePurchaseV3(delegate);
					}
					else {
						instance = new GooglePurchase(delegate);
					}
					break;
				case AMAZON:
					instance = new AmazonPurchase(delegate);
					break;
				case BARNES_AND_NOBLE:
					instance = new FortumoPurchase(delegate);
					break;
				default:
					// Every unlisted store type falls back to NullPurchase, so sharedInstance() is
					// non-null once initialize() returns.
					instance = new NullPurchase();
					break;
			}
		}
		else {
			// Thrown before any instance is created, so an earlier instance, if there is one,
			// stays in place.
			throw new IllegalStateException("Initialize store (by initializing analytics) prior to initializing purchases");
		}
		// Do initialize here, now that the instance is set
		instance.doInitialize();
	}
	
	/**
	 * @return The shared instance of Purchase, or null if {@link #initialize(PurchaseDelegate)} has not yet been called.
	 */
	public static Purchase sharedInstance() {
		return instance;
	}
	
	protected abstract void doInitialize();

	/**
	 * Allows the purchase of an in-app item.
	 * 
	 * @param itemID The ID of the item.  Items with this ID must be defined on your app store's website.
	 */
	public abstract boolean purchase(String itemID);
	
	/**
	 * Behaves exactly like purchase(); consumption is requested separately through consume().
	 */
	public boolean purchaseConsumable(String itemID) {
		return purchase(itemID);
	}
	
	/**
	 * Tells the provider to consume the item.
	 */
	public abstract boolean consume(String itemID);
	
	/**
	 * Returns true if the app store in use supports billing on this device.
	 */
	public abstract boolean isBillingSupported();
}
