package com.welronix.system.purchasing.fortumo;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import com.welronix.host.Host;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.NotificationCenter;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentBroadcastTest {
	private static final String SKU = "com.welronix.wordsplosion.removeads";

	/** Fortumo's payment status broadcast, with the extras it carries. */
	private static Intent payment(String serviceID, String paymentCode, int billingStatus) {
		return new Intent("com.fortumo.android.PAYMENT_STATUS_CHANGED").putExtra("service_id", serviceID)
				.putExtra("payment_code", paymentCode).putExtra("billing_status", billingStatus);
	}

	@Test
	public void aPaymentBilledWhileTheAppWasClosedIsAppliedWhenFortumoLoads() throws Exception {
		// While the app is closed, Fortumo broadcasts a billed payment for the ad removal and a pending (unpaid) one.
		Context context = RuntimeEnvironment.getApplication();
		new PaymentStatusReceiver().onReceive(context, payment("removeads-service", "order-1", 2));
		new PaymentStatusReceiver().onReceive(context, payment("removeads-service", "order-2", 1));

		// The app is a Fortumo build (store "bn") whose product info sells the ad removal under that service.
		ResourceLoader.setContext(context);
		Layout.getBuild().getDictionary("buildflags").put("store", "bn");
		FortumoPurchase.setProductInfoDict(Dictionary.dictionaryWithObjectsAndKeys(Dictionary.dictionaryWithObjectsAndKeys(
				Dictionary.dictionaryWithObjectsAndKeys("removeads-service", "serviceID"), SKU), "purchases"));
		AtomicInteger purchases = new AtomicInteger();
		Object observer = NotificationCenter.getDefaultCenter().addObserver("WSGamePurchasedNotification", null,
				n -> purchases.incrementAndGet());

		Host host = Host.start();
		assertFalse(host.activity.hasAds());
		assertEquals(1, purchases.get());
		NotificationCenter.getDefaultCenter().removeObserver(observer);
	}
}
