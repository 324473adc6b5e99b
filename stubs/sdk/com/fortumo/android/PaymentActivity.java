// Stand-in for Fortumo's PaymentActivity: a payment answers canceled (status 3, unpaid) unless a test marked its
// service paid (status 2, billed, with a fresh payment code).
package com.fortumo.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public abstract class PaymentActivity extends Activity {
	protected void makePayment(final PaymentRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (Fortumo.isPaid(request.serviceId)) {
				onPaymentSuccess(new PaymentResponse(request.serviceId, UUID.randomUUID().toString(), Fortumo.BILLED));
			} else {
				onPaymentCanceled(new PaymentResponse(request.serviceId, null, 3));
			}
		});
	}

	protected abstract void onPaymentSuccess(PaymentResponse response);
	protected abstract void onPaymentCanceled(PaymentResponse response);
}
