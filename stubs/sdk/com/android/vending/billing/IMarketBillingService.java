// Stand-in for the Google Play store's In-app Billing v2 service interface (normally generated
// from IMarketBillingService.aidl). Local binders only: asInterface finds the interface a Stub
// attached; a binder from another process (or null) gives null.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	/** Sends one request (BILLING_REQUEST and its arguments); the answer holds RESPONSE_CODE and request-specific values. */
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			// Generated AIDL code would wrap a binder from another process in a proxy; here that
			// binder yields null.
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
