/*
 * Used for store types without a dedicated implementation: initialization does nothing and every
 * operation returns false.
 */
package com.welronix.system.purchasing;

/**
 * A purchase that does nothing.
 */
class NullPurchase extends Purchase {
	
	@Override
	public void doInitialize() {
	}
	
	public boolean purchase(String itemID) {
		return false;
	}
	@Override
	public boolean isBillingSupported() {
		return false;
	}

	@Override
	public boolean consume(String sku) {
		return false;
	}
}
