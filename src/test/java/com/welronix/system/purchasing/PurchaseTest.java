/*
 * Drives the store purchase flow through the host and checks that the ads stay on in two cases:
 * when the buyer cancels, and when a "paid" answer is signed by a key other than the app's. Each
 * outcome is detected by scanning the log messages that Robolectric captures.
 */
package com.welronix.system.purchasing;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.wordsplosion.MainApplication;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Returns true when any captured message contains the text. The whole log is scanned, so a
	 * match logged earlier in the test also counts.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void unpaidAndForgedPurchasesLeaveTheAdsOn() throws Exception {
		Host host = Host.start();
		MainApplication app = host.activity;
		assertTrue(host.idleUntil(() -> Purchase.sharedInstance().isBillingSupported(), 30));
		assertTrue(app.hasAds());

		// The buyer cancels on the store's page.
		app.buyNow();
		assertTrue(host.idleUntil(() -> logged("Purchase of com.welronix.wordsplosion.removeads failed: RESULT_USER_CANCELED"), 30));
		assertTrue(app.hasAds());

		// A "paid" answer signed by a key that is not the app's does not count.
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		// A freshly generated 1024-bit RSA key is not the app's key, so a signature made with it
		// has to fail verification.
		keys.initialize(1024);
		host.store.answerPaid(keys.generateKeyPair().getPrivate());
		app.buyNow();
		assertTrue(host.idleUntil(() -> logged("Ignoring purchase data with a missing or wrong signature"), 30));
		// Idles half a second after the rejection is logged, so any late handling has had time to
		// change the ads before they are checked.
		host.idle(0.5);
		assertTrue(app.hasAds());
	}
}
