/*
 * Connects the app's generic Purchase flow to Fortumo payments. Product settings live in one
 * shared dictionary whose "purchases" entry maps product IDs to per-product settings. It may load
 * from a remote resource on a background thread, and getProductInfoDict blocks until that load is
 * done. A purchase builds a FortumoPurchaseRequest, registers an activity-result listener, then
 * starts FortumoPurchasingActivity; the returned FortumoPurchaseResult becomes a delegate
 * callback. Initialization replays results stored while no application instance existed, then
 * re-reports paid managed products.
 */
package com.welronix.system.purchasing.fortumo;

import android.content.Intent;

import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.ResourceLoader;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.purchasing.Purchase;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

public class FortumoPurchase extends Purchase {
	private static final String DEFAULT_PRODUCT_INFO_FILE = "fortumo.plist";

	/**
	 * Set at most once and guarded by the class monitor; once it is non-null, every setter does
	 * nothing.
	 */
	private static Dictionary productInfoDict;

	// True while a remote product info file is being loaded in the background.
	private static boolean loadingFile;
	/**
	 * Only the first source wins. A remote name raises loadingFile so readers wait, then loads on
	 * a background thread; a local name loads right away.
	 */
	public static synchronized void setProductInfoFile(final String name) {
		if (productInfoDict == null) {
			if (ResourceLoader.getInstance().isRemoteResource(name)) {
				loadingFile = true;
				Director.runOnBackgroundThread(new Runnable() {
					@Override
					public void run() {
						// Re-checks under the class lock because another setter may have filled
						// the dictionary while this load was queued.
						synchronized(FortumoPurchase.class) {
							if (productInfoDict == null) {
								loadingFile = false;
								setProductInfoDict(Dictionary.getDictionaryNamed(name));
							}
						}
					}
				});
			} else {
				setProductInfoDict(Dictionary.getDictionaryNamed(name));
			}
		}
	}
	
	/**
	 * A null dictionary is stored as EMPTY_DICTIONARY, so the field is never null afterwards and
	 * isBillingSupported then returns false.
	 */
	public static synchronized void setProductInfoDict(Dictionary productInfo) {
		if (productInfoDict == null) {
			if (productInfo != null) {
				productInfoDict = productInfo; 
			} else {
				productInfoDict = Dictionary.EMPTY_DICTIONARY;
			}
			// Legal because this static synchronized method holds the class monitor; it wakes one
			// thread blocked in getProductInfoDict.
			FortumoPurchase.class.notify();
		}
	}
	
	/**
	 * While a remote load runs, this waits; wait releases the class lock so the loader thread can
	 * enter setProductInfoDict. Returns null only when interrupted.
	 */
	public static synchronized Dictionary getProductInfoDict() {
		if (productInfoDict == null) {
			while (loadingFile) {
				try {
					FortumoPurchase.class.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			// Reached when no file was ever set, so the default bundled file is used.
			if (productInfoDict == null) {
				setProductInfoDict(Dictionary.getDictionaryNamed(DEFAULT_PRODUCT_INFO_FILE));
			}
		}
		return productInfoDict;
	}

	private PurchaseDelegate delegate;
	public FortumoPurchase(PurchaseDelegate delegate) {
		this.delegate = delegate;
	}
	
	
	@Override
	protected void doInitialize() {
		// Results saved by PaymentStatusReceiver are replayed first, then the background restore
		// is started.
		PaymentStatusReceiver.loadResults(this);
		restorePurchases();
	}

	@Override
	public boolean purchase(final String productID) {
		Analytics.logEvent("In App Purchase Started", "FortumoIAP:"+productID, "key");
		Director.runOnBackgroundThread(new Runnable() {
			public void run() {
				final FortumoPurchaseRequest purchasable = new FortumoPurchaseRequest(productID);
				ConcreteApplication.getConcreteApplication().runOnActivityResult(new ActivityResultListener() {
					
					@Override
					public void receivedActivityResult(int requestCode, int resultCode, Intent data) {
						// The request code must equal the one passed to startActivityForResult
						// below.
						if (requestCode == 1593642778 && data != null && data.hasExtra(FortumoPurchasingActivity.PURCHASE_RESULT_KEY)) {
							FortumoPurchaseResult result = data.getParcelableExtra(FortumoPurchasingActivity.PURCHASE_RESULT_KEY);
							// Matching the service ID ties the result to this request; only then
							// does the listener remove itself and report.
							if (result != null && purchasable.getServiceID().equals(result.getServiceID())) {
								ConcreteApplication.getConcreteApplication().removeListener(this);
								completePurchase(result, productID);
							}
						}
					}
				});
				
				Director.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(ConcreteApplication.getConcreteApplication(), FortumoPurchasingActivity.class);
						intent.putExtra(FortumoPurchasingActivity.PURCHASE_REQUEST_KEY, purchasable);
						ConcreteApplication.getConcreteApplication().startActivityForResult(intent, 1593642778);
					}
				}, false);
			}
		});
		return true;
	}
	
	@Override
	public boolean consume(String productID) {
		// Always reports success without contacting the payment service.
		return true;
	}
	

	/**
	 * Billing status 2 is reported as PURCHASED with the order ID, 3 as CANCELED; any other status
	 * produces no callback.
	 */
	void completePurchase(FortumoPurchaseResult result, String productID) {
		int billingStatus = result.getResult();
		if (billingStatus == 2) {
			Analytics.logEvent("In App Purchase Completed", "FortumoIAP:"+productID, "key");
			delegate.completedPurchase(productID, Consts.PurchaseState.PURCHASED, result.getOrderID(), null);
		} else if (billingStatus == 3) {
			delegate.completedAsCanceledOrRefunded(productID, Consts.PurchaseState.CANCELED, result.getOrderID());
		}
	}
	
	/**
	 * Queries the payment status of every product in "purchases" off the main thread. Unmanaged
	 * products always yield 0, so only managed ones can be restored. Restored products are
	 * reported on the main thread with a null order ID. The method always returns true.
	 */
	private boolean restorePurchases() {
		Director.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				List<String> toRestore = null;
				Dictionary purchases = getProductInfoDict().getDictionary("purchases", true);
				for (String productID : purchases.keySet()) {
					FortumoPurchaseRequest request = new FortumoPurchaseRequest(productID);
					if (request.getNonConsumablePaymentStatus() == 2) {
						// The list is created lazily, so nothing is posted to the main thread when
						// there is nothing to restore.
						if (toRestore == null) {
							toRestore = new ArrayList<String>();
						}
						toRestore.add(productID);
					}
				}
				if (toRestore != null) {
					final List<String> fToRestore = toRestore;
					Director.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							for (String productID : fToRestore) {
								delegate.completedPurchase(productID, Consts.PurchaseState.PURCHASED, null, null);
							}
						}
					});
				}
			}
		});
		return true;
	}


	@Override
	public boolean isBillingSupported() {
		// May block during a remote load; billing counts as supported only when the dictionary has
		// at least one entry.
		Dictionary productDict = getProductInfoDict();
		return productDict.size() > 0;
	}

}
