/*
 * Collects Fortumo payment results that arrive while no application instance exists and replays
 * them at startup. Results from broadcasts, and those stored by FortumoPurchasingActivity, are
 * appended to a PurchaseResultList persisted in the application store.
 * FortumoPurchase.doInitialize calls loadResults, which matches each stored result to a product by
 * service ID, reports it through completePurchase, then clears the store file.
 */
package com.welronix.system.purchasing.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.Map;

public class PaymentStatusReceiver extends BroadcastReceiver {
	public static final String PAYMENT_BROADCAST_PERMISSION = "com.welronix.PAYMENT_BROADCAST_PERMISSION";

	@Override
	public void onReceive(Context context, Intent intent) {
		addResult(context, intent.getExtras());
	}
	
	private void addResult(Context context, Bundle bundle) {
		// When the application instance exists nothing is stored; the purchase then completes
		// through FortumoPurchase's activity-result listener.
		if (ConcreteApplication.getConcreteApplication() == null) {
			String serviceID = bundle.getString("service_id");
			String orderID = bundle.getString("payment_code");
			int result = bundle.getInt("billing_status");
			FortumoPurchaseResult purchaseResult = new FortumoPurchaseResult(serviceID, orderID, result);
			saveResult(context, purchaseResult);
		}
	}
	
	private void saveResult(Context context, FortumoPurchaseResult result) {
		// The receiver's context is handed to Store before writing, since this path runs only when
		// no application instance exists.
		Store.setContext(context);
		PurchaseResultList.addResult(result);
	}
	
	/**
	 * For each stored result, finds the first product in "purchases" whose "serviceID" equals the
	 * result's; a result with no match is dropped. A product without "serviceID" compares as ""
	 * here, while FortumoPurchaseRequest falls back to the product ID. The file is cleared only
	 * after every result is processed. Any exception is logged, and clear is skipped.
	 */
	public static void loadResults(FortumoPurchase purchase) {
		try {
			Dictionary productInfo = FortumoPurchase.getProductInfoDict().getDictionary("purchases", true);
			for (Object listObject : PurchaseResultList.getResults()
					.values()) {
				if (listObject instanceof FortumoPurchaseResult) {
					FortumoPurchaseResult result = (FortumoPurchaseResult) listObject;
					for (Map.Entry<String, Object> productData : productInfo.entrySet()) {
						Dictionary productDict = (Dictionary) productData
								.getValue();
						if (productDict.getString("serviceID", "").equals(result.getServiceID())) {
							purchase.completePurchase(result, productData.getKey());
							break;
						}
					}
				}
			}
			PurchaseResultList.clear();
		} catch (final Exception e) {
			Log.tagE("PaymentStatusReceiver",
					"Error while loading external purchases", e);
		}
	}
	
	/**
	 * Persisted map from order ID to result; a later result with the same order ID replaces the
	 * earlier one.
	 */
	public static class PurchaseResultList implements PLSavable {
		private static final String STORED_PURCHASES_FILE = "storedPurchases";
		
		private Dictionary results;
		
		/**
		 * The loader is ignored; the map starts empty, and initWithStateLoader fills in the saved
		 * entries when the list is decoded.
		 */
		public PurchaseResultList(PLStateLoader loader) {
			results = new Dictionary();
		}
		
		@Override
		public void saveState(PLStateSaver out) throws StateSaverException {
			out.putEncodedDictionary("results", results);
		}
		@Override
		public void initWithStateLoader(PLStateLoader in)
				throws StateSaverException {
			results = in.getSavedDictionary("results");
			if (results == null) {
				results = new Dictionary();
			}
		}
		
		public void add(FortumoPurchaseResult result) {
			results.put(result.getOrderID(), result);
		}

		/**
		 * Reads the whole file, decodes the existing list or starts a new one, adds the result,
		 * then re-encodes and writes it back. Any failure is swallowed, so that result is lost.
		 */
		public static void addResult(FortumoPurchaseResult result) {
			try {
				PurchaseResultList list = (PurchaseResultList)PLStateLoader.decodeObjectWithData(Store.readData(STORED_PURCHASES_FILE, Store.StoreLocationType.APPLICATION));
				if (list == null) {
					list = new PurchaseResultList(null);
				}
				list.add(result);
				Store.writeData(PLStateSaver.encodedDataWithRootObject(list), STORED_PURCHASES_FILE, Store.StoreLocationType.APPLICATION);
			} catch (Exception e) {
			}
		}
		
		/**
		 * Any failure while reading or decoding, including having no stored list, yields
		 * EMPTY_DICTIONARY.
		 */
		public static Dictionary getResults() {
			try {
				return ((PurchaseResultList)PLStateLoader.decodeObjectWithData(Store.readData(STORED_PURCHASES_FILE, Store.StoreLocationType.APPLICATION))).results;
			} catch (Exception e) {
				return Dictionary.EMPTY_DICTIONARY;
			}
		}
		
		public static void clear() {
			// Writes null data to the store file; loadResults calls this once stored results have
			// been replayed.
			Store.writeData(null, STORED_PURCHASES_FILE, Store.StoreLocationType.APPLICATION);
		}
	}
}
