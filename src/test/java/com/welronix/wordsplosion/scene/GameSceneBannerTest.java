/*
 * Checks that the scene's banner ad is loaded while the menu shows but is placed over the GL view
 * only once a game is in play. loadedBanner asks the scene's view tree, on the frame thread, for
 * an AdView inside a NativeViewWrapper. shownBanner looks for one among the Android views beside
 * the GL view. Finding the same object both ways ties the shown ad to the loaded one.
 */
package com.welronix.wordsplosion.scene;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.google.ads.AdView;
import com.welronix.host.Host;
import com.welronix.ui.Director;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.wordsplosion.Player;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameSceneBannerTest {
	/** The AdMob view that the scene's banner holds (shown or not), or null. */
	static AdView loadedBanner(Host host, GameScene scene) {
		return host.onFrameThread(() -> {
			for (NativeViewWrapper wrapper : Player.visible(scene, NativeViewWrapper.class, new ArrayList<NativeViewWrapper>())) {
				if (wrapper.getNativeView() instanceof AdView) {
					return (AdView) wrapper.getNativeView();
				}
			}
			return null;
		});
	}

	/** The AdMob view placed over the game's GL view, or null. */
	public static AdView shownBanner() {
		// This reads on the calling thread, not the frame thread. The cast fails if the GL view's
		// parent is not a ViewGroup.
		ViewGroup content = (ViewGroup) Director.getView().getParent();
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof AdView) {
				return (AdView) content.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void theBannerFromTheServersConfigShowsOnceTheGameIsInPlay() throws Exception {
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		GameScene scene = (GameScene) Director.getCurrentScene();
		// The gamescreen_banner point loads its AdMob ad on the menu but keeps it off the screen.
		assertTrue(host.idleUntil(() -> loadedBanner(host, scene) != null, 30));
		host.idle(1);
		assertNull(shownBanner());
		assertEquals(0, scene.getCurrentVisibleAdHeight());

		assertSame(scene, Player.play(host));
		assertTrue(host.idleUntil(() -> shownBanner() != null, 30));
		AdView banner = shownBanner();
		assertSame(banner, loadedBanner(host, scene));
		// At the top centre of the 600 wide screen, above the squeezed game.
		int width = banner.getLayoutParams().width;
		assertTrue(width > 0 && banner.getLayoutParams().height > 0);
		// For example, a 320-wide banner on the 600-wide screen must sit at x = (600 - 320) / 2 =
		// 140 and y = 0. The float position is compared exactly with that integer, and polled for
		// up to 10 seconds.
		assertTrue(host.idleUntil(() -> banner.getX() == (Host.SCREEN_WIDTH - width) / 2 && banner.getY() == 0, 10));
		assertTrue(scene.getCurrentVisibleAdHeight() > 0);
	}
}
