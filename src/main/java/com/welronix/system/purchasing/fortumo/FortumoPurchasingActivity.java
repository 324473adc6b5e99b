/*
 * Fortumo PaymentActivity that takes a FortumoPurchaseRequest from its Intent and starts the
 * payment. It returns the outcome as a FortumoPurchaseResult extra under PURCHASE_RESULT_KEY.
 * Every payment callback ends the activity the same way, and only cancellation returns
 * RESULT_CANCELED.
 */
package com.welronix.system.purchasing.fortumo;

import android.content.Intent;
import android.os.Bundle;

import com.welronix.system.ConcreteApplication;
import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentResponse;

public class FortumoPurchasingActivity extends PaymentActivity {
	static String PURCHASE_REQUEST_KEY = "CSPurchaseRequest";
	static String PURCHASE_RESULT_KEY = "CSPurchaseResult";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables payment broadcasts guarded by the permission PaymentStatusReceiver declares, so
		// that receiver can get results too.
		Fortumo.enablePaymentBroadcast(this, PaymentStatusReceiver.PAYMENT_BROADCAST_PERMISSION);
		// The payment starts only when a request extra is present and the application instance
		// exists.
		if (getIntent().hasExtra(PURCHASE_REQUEST_KEY) && ConcreteApplication.getConcreteApplication() != null) {
			makePayment(((FortumoPurchaseRequest)getIntent().getExtras().getParcelable(PURCHASE_REQUEST_KEY)).getPaymentRequest());
		}
	}
	
	private void finish(PaymentResponse response, int resultCode) {
		FortumoPurchaseResult result = new FortumoPurchaseResult(response);
		// With no application instance, no listener is waiting for the activity result, so the
		// result is also stored for loadResults to replay later.
		if (ConcreteApplication.getConcreteApplication() == null) {
			PaymentStatusReceiver.PurchaseResultList.addResult(result);
		}
		Intent data = new Intent();
		Bundle bundle = new Bundle(1);
		bundle.putParcelable(PURCHASE_RESULT_KEY, result);
		data.putExtras(bundle);
		setResult(resultCode, data);
		finish();
	}

	protected void onPaymentCanceled(PaymentResponse response) {
		finish(response, RESULT_CANCELED);
	}

	protected void onPaymentSuccess(PaymentResponse response) {
		finish(response, RESULT_OK);
	}

	protected void onPaymentFailed(PaymentResponse response) {
		finish(response, RESULT_OK);
	}

	protected void onPaymentPending(PaymentResponse response) {
		finish(response, RESULT_OK);
	}

}
