/*
 * Sends three payment-status broadcasts before the app starts: billed, pending, and billed for a
 * foreign service. It then starts a "bn" build and checks that only the billed payment for the ad
 * removal's service is applied. The ads must be off, and exactly one purchase notification must be
 * posted during start-up.
 */
package com.welronix.system.purchasing.fortumo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.welronix.host.Host;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.util.NotificationCenter;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentBroadcastTest {
	/** Fortumo's payment status broadcast, sent by action under the permission the app gives Fortumo. */
	private static void broadcast(String serviceID, String paymentCode, int billingStatus) {
		Context context = RuntimeEnvironment.getApplication();
		// The extras carry the service ID, a payment code that tells the orders apart, and the
		// billing status. Only receivers that hold PAYMENT_BROADCAST_PERMISSION get the broadcast.
		context.sendBroadcast(new Intent("com.fortumo.android.PAYMENT_STATUS_CHANGED").putExtra("service_id", serviceID)
				.putExtra("payment_code", paymentCode).putExtra("billing_status", billingStatus),
				PaymentStatusReceiver.PAYMENT_BROADCAST_PERMISSION);
		// Idling the main looper runs the receivers now, so each payment is handled before the
		// next one is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aPaymentBilledWhileTheAppWasClosedIsAppliedAtTheNextStart() throws Exception {
		// While the app is closed, Fortumo broadcasts a billed payment for the ad removal's service (fortumo.plist's),
		// a pending (unpaid) one, and a billed one for a service the app doesn't sell.
		broadcast("local-removeads", "order-1", 2);
		broadcast("local-removeads", "order-2", 1);
		broadcast("another-service", "order-3", 2);

		// The app is a Fortumo build (store "bn"): the billed payment alone removes the ads.
		ResourceLoader.setContext(RuntimeEnvironment.getApplication());
		Layout.getBuild().getDictionary("buildflags").put("store", "bn");
		// The observer is added before Host.start, so a notification posted during start-up is
		// counted.
		AtomicInteger purchases = new AtomicInteger();
		Object observer = NotificationCenter.getDefaultCenter().addObserver("WSGamePurchasedNotification", null,
				n -> purchases.incrementAndGet());

		Host host = Host.start();
		assertFalse(host.activity.hasAds());
		// The count must be exactly one. The pending order-2 and the other service's order-3 must
		// not post a purchase.
		assertEquals(1, purchases.get());
		// The default center is shared and outlives this test, so the observer is removed.
		NotificationCenter.getDefaultCenter().removeObserver(observer);
	}
}
