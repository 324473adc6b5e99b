/*
 * Sets the build's store flag to "bn", waits for the game scene, and taps Remove Ads. It checks
 * that a FortumoPurchasingActivity is started with a request for the "local-removeads" service. It
 * then runs that activity without paying and checks that it finishes with RESULT_CANCELED and a
 * result code of 3. Finally it hands that result back to the game's activity and checks that the
 * ads remain.
 */
package com.welronix.system.purchasing.fortumo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welronix.host.Host;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.wordsplosion.MenuHands;
import com.welronix.wordsplosion.scene.GameScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FortumoPurchaseTest {
	@Test
	public void removeAdsOnABnBuildsMenuPaysThroughFortumoAndEndsUnpaid() throws Exception {
		// The context and the "bn" flag are set before Host.start, so the game reads the flag as
		// it starts.
		ResourceLoader.setContext(RuntimeEnvironment.getApplication());
		Layout.getBuild().getDictionary("buildflags").put("store", "bn");
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));

		// Remove Ads opens Fortumo's payment for the service that fortumo.plist gives the product.
		MenuHands.tap(host, "btn_removeads_normal.ctx");
		// A one-slot array lets the lambda pass the started intent out. getNextStartedActivity
		// returns null until some activity has been started.
		Intent[] started = new Intent[1];
		assertTrue(host.idleUntil(() -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null, 30));
		assertEquals(FortumoPurchasingActivity.class.getName(), started[0].getComponent().getClassName());
		FortumoPurchaseRequest request = started[0].getParcelableExtra(FortumoPurchasingActivity.PURCHASE_REQUEST_KEY);
		assertEquals("local-removeads", request.getServiceID());

		// Fortumo (unpaid) cancels; the game takes the answer and keeps its ads.
		FortumoPurchasingActivity payment = Robolectric.buildActivity(FortumoPurchasingActivity.class, started[0]).setup().get();
		assertTrue(host.idleUntil(payment::isFinishing, 10));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
		FortumoPurchaseResult result = shadowOf(payment).getResultIntent().getParcelableExtra(FortumoPurchasingActivity.PURCHASE_RESULT_KEY);
		assertEquals(3, result.getResult());
		// receiveResult delivers the payment activity's result code and intent to the game's
		// activity as an activity result, paired with the intent that started it.
		shadowOf(host.activity).receiveResult(started[0], shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		host.idle(0.5);
		assertTrue(host.activity.hasAds());
	}
}
