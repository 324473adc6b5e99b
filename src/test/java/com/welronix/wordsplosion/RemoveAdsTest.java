/*
 * Checks that buying the remove-ads item removes the ads and puts a sound switch where Remove Ads
 * stood. The store's purchased answer is sent straight to MainApplication.completedPurchase. On
 * the pause screen the SoundButton must take Remove Ads' position and turn master audio and the
 * soundDisabled preference off. Play must then resume with no banner and no ad height, and the
 * main menu's own switch must show sound off and turn it back on. Buttons are found by type and
 * image-name prefix and waited for until they take taps.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.system.Preferences;
import com.welronix.system.purchasing.Consts;
import com.welronix.system.sound.Sound;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.ImageView;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.menu.SoundButton;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.scene.GameSceneBannerTest;
import com.welronix.wordsplosion.view.BouncyButton;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
	/** Whether the button takes a tap now: enabled, popped in, and under no view that ignores touches. */
	private static boolean takesTaps(BouncyButton button) {
		// Rejects a state with both bits of mask 3 set and a scale below 0.5, so a button that is
		// growing in counts as soon as it is half its size.
		if ((button.getState() & 3) == 3 || button.getScaleX() < 0.5f) {
			return false;
		}
		// Walks the superviews to the top; any view there that ignores interaction blocks the tap.
		for (View view = button; view != null; view = view.getSuperview()) {
			if (!view.isInteractionEnabled()) {
				return false;
			}
		}
		return true;
	}

	/** The scene's visible button of the type whose picture's name starts so (any picture when null); read on the frame thread. */
	private static <T extends BouncyButton> T shown(GameScene scene, Class<T> type, String image) {
		for (T button : Player.visible(scene, type, new ArrayList<T>())) {
			for (ImageView picture : Player.visible(button, ImageView.class, new ArrayList<ImageView>())) {
				// Matches by prefix, so btn_pause matches any image name that begins with it. With
				// image null the first shown button of the type is taken, but only if it has at
				// least one shown ImageView, because the inner loop must run.
				if (image == null || picture.getImage() != null && picture.getImage().getImageName().startsWith(image)) {
					return button;
				}
			}
		}
		return null;
	}

	/** Waits for that button to take taps, and gives it. */
	private static <T extends BouncyButton> T button(Host host, GameScene scene, Class<T> type, String image) {
		// An array so the lambda can hand out the button it found last.
		Object[] found = new Object[1];
		// Fails with the image name, or with the type's simple name when no image is given, if no
		// tappable button appears within 30.
		assertTrue("no " + (image == null ? type.getSimpleName() : image) + " button", host.idleUntilOnFrameThread(() -> {
			T button = shown(scene, type, image);
			found[0] = button;
			return button != null && takesTaps(button);
		}, 30));
		return type.cast(found[0]);
	}

	@Test
	public void aPurchaseTakesTheAdsAwayAndGivesTheSoundSwitch() throws Exception {
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		GameScene scene = (GameScene) Director.getCurrentScene();
		// Before any purchase the menu must offer Remove Ads and no sound switch.
		button(host, scene, BouncyButton.class, "btn_removeads");
		assertNull(host.onFrameThread(() -> shown(scene, SoundButton.class, null)));

		// In play the banner shows; the pause screen offers Remove Ads.
		Player.play(host);
		// The banner is polled through GameSceneBannerTest's helper.
		assertTrue(host.idleUntil(() -> GameSceneBannerTest.shownBanner() != null, 30));
		Player.tap(host, button(host, scene, BouncyButton.class, "btn_pause"));
		assertTrue(host.idleUntil(() -> scene.getCurrentScreen() == GameScene.SCREEN_PAUSED, 10));
		BouncyButton removeAds = button(host, scene, BouncyButton.class, "btn_removeads");

		// The store's verified answer: the remove-ads item is bought.
		MainApplication app = host.activity;
		// The purchase callback is called directly with the product id and PURCHASED, and hasAds
		// is checked right afterwards with no idling.
		app.completedPurchase("com.welronix.wordsplosion.removeads", Consts.PurchaseState.PURCHASED, "order-1", null);
		assertFalse(app.hasAds());

		// The pause screen's Remove Ads gives way to the sound switch, which turns the sound off.
		SoundButton pauseSound = button(host, scene, SoundButton.class, null);
		assertNull(host.onFrameThread(() -> shown(scene, BouncyButton.class, "btn_removeads")));
		// The switch sits at the exact position Remove Ads had, so it replaces it in place.
		assertEquals(removeAds.getPosition(), pauseSound.getPosition());
		// The switch is selected while sound is on; the tap turns off the sound, the preference
		// and the selection together.
		assertTrue(pauseSound.getSelected());
		Player.tap(host, pauseSound);
		assertTrue(host.idleUntil(() -> !Sound.getMasterAudioEnabled(), 10));
		assertTrue(Preferences.getSharedPreferences().getBoolean("soundDisabled"));
		assertFalse(pauseSound.getSelected());

		// Back in play, no banner comes and the game has the whole screen.
		Player.tap(host, button(host, scene, BouncyButton.class, "btn_resume"));
		assertTrue(host.idleUntil(() -> Game.getGame().getTimerRunning(), 30));
		host.idle(1.5); // a banner would show 1 s after play resumes
		assertNull(GameSceneBannerTest.shownBanner());
		// With no banner, the scene reports no ad height.
		assertEquals(0, scene.getCurrentVisibleAdHeight());

		// The main menu, too, shows the sound switch (off) in place of Remove Ads; a tap turns the sound on.
		Player.tap(host, button(host, scene, BouncyButton.class, "btn_pause"));
		Player.tap(host, button(host, scene, BouncyButton.class, "btn_menu"));
		// Waits until the pause screen's switch is gone, so the switch found next is the menu's
		// own.
		assertTrue(host.idleUntilOnFrameThread(() -> !Player.visible(scene, SoundButton.class, new ArrayList<SoundButton>()).contains(pauseSound), 10));
		SoundButton menuSound = button(host, scene, SoundButton.class, null);
		assertNotSame(pauseSound, menuSound);
		assertEquals(GameScene.SCREEN_MENU, scene.getCurrentScreen());
		assertNull(host.onFrameThread(() -> shown(scene, BouncyButton.class, "btn_removeads")));
		// Unselected because sound is still off from the tap on the pause screen.
		assertFalse(menuSound.getSelected());
		Player.tap(host, menuSound);
		assertTrue(host.idleUntil(() -> Sound.getMasterAudioEnabled(), 10));
		assertFalse(Preferences.getSharedPreferences().getBoolean("soundDisabled"));
		assertTrue(menuSound.getSelected());
	}
}
