/*
 * Records interstitial shows through the default NotificationCenter. It checks that none comes on
 * the way into the game before the config's first interval, but one comes on the next round once
 * that interval has passed. The host's idle loop moves the device clock with real time, so the
 * interval is waited out in real seconds.
 */
package com.welronix.wordsplosion.scene;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.sauron.ads.AdPoint;
import com.welronix.sauron.ads.InterstitialAdPoint;
import com.welronix.ui.Director;
import com.welronix.util.NotificationCenter;
import com.welronix.wordsplosion.Player;
import com.welronix.wordsplosion.game.Round;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSceneInterstitialTest {
	@Test
	public void theFirstInterstitialWaitsForTheConfigsFirstInterval() throws Exception {
		List<String> shown = new CopyOnWriteArrayList<String>();
		// The observer is registered before the host starts, so a show during start-up is also
		// recorded. The list is copy-on-write so it can be added to on another thread while this
		// one reads it.
		Object observer = NotificationCenter.getDefaultCenter().addObserver(InterstitialAdPoint.AD_DID_SHOW_NOTIFICATION, null,
				n -> shown.add(((AdPoint) n.getObject()).getAdPointName()));
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		// The scene took its launch time when it was built, before this.
		long built = System.currentTimeMillis();
		// The way into the game asks for one, within the gamescreen_interstitial point's firstTimeInterval (15 s).
		GameScene scene = Player.play(host);
		host.idle(1);
		assertFalse(shown.contains("gamescreen_interstitial"));

		// Once the interval has passed, the next round's title brings one.
		host.idle((built + 15000 - System.currentTimeMillis()) / 1000.0);
		Round round = scene.getGame().getCurrentRound();
		// The secret word itself is typed, minus its shown first letter, so the submit below ends
		// the round.
		Player.type(host, scene, round.getSecretWord().substring(1));
		Player.tap(host, scene.getBottomPanel().getSubmitButton());
		assertTrue(host.idleUntil(() -> shown.contains("gamescreen_interstitial"), 30));
		NotificationCenter.getDefaultCenter().removeObserver(observer);
	}
}
