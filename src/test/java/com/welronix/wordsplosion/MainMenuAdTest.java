/*
 * Counts interstitial ad shows through a notification observer registered before the app starts,
 * and records each ad point's name. It then waits for the menu's intro to show the
 * mainmenu_interstitial ad, with the scene still on SCREEN_MENU. Finally it waits until Chartboost
 * reports a cached "Main Menu" interstitial, which means the next ad has been requested. A
 * CopyOnWriteArrayList lets the observer add names while the test thread reads them.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import com.chartboost.sdk.Chartboost;
import com.welronix.host.Host;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdPoint;
import com.welronix.ui.Director;
import com.welronix.util.NotificationCenter;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuAdTest {
	@Test
	public void theMainMenuAdShowsOnTheFirstVisitAndTheNextLoads() throws Exception {
		List<String> shown = new CopyOnWriteArrayList<String>();
		// Registered before Host.start, so a show during startup is not missed. The notification's
		// object is cast to AdPoint to read its name.
		Object observer = NotificationCenter.getDefaultCenter().addObserver(InterstitialAdPoint.AD_DID_SHOW_NOTIFICATION, null,
				n -> shown.add(((AdPoint) n.getObject()).getAdPointName()));
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		GameScene scene = (GameScene) Director.getCurrentScene();
		// The menu's intro shows the mainmenu_interstitial point's Chartboost ad, loaded since the start.
		assertTrue(host.idleUntil(() -> shown.contains("mainmenu_interstitial"), 30));
		assertEquals(GameScene.SCREEN_MENU, scene.getCurrentScreen());
		// Once it has shown, the next one is asked for.
		assertTrue(host.idleUntil(() -> Chartboost.sharedChartboost().hasCachedInterstitial("Main Menu"), 30));
		// Removes the observer with the token addObserver returned.
		NotificationCenter.getDefaultCenter().removeObserver(observer);
	}
}
