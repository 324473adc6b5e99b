/*
 * Finds a menu button by the image name on one of its direct ImageView children and decides from
 * its scale, its state bits and its parents' interaction flags whether it takes touches. tap polls
 * the button's window rectangle until two readings in a row match, then taps it through Player.
 * Lookups read the view tree and must run on the frame thread, while tap, key, guessOnce and
 * assertNewGameInPlay run on the test thread and switch over with host.onFrameThread. guessOnce
 * leaves the round with one guess and some score, which assertNewGameInPlay later checks were
 * reset in a new Game.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.welronix.host.Host;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Rect;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.view.FloatingGuessView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the menus' buttons by the picture the player sees on them, taps them once they take touches, presses keys;
 * makes a guess and checks a started-over game.
 */
public class MenuHands {
	/** The shown button of the current scene whose picture is the image, or null; call on the frame thread. */
	static AbstractButton<?> button(String image) {
		// Only buttons that Player.visible reports as shown are searched, in tree order, so the
		// first match wins when two shown buttons carry the same image.
		for (AbstractButton<?> button : Player.visible(Director.getCurrentScene(), AbstractButton.class, new ArrayList<AbstractButton>())) {
			for (View child : button.getSubviews()) {
				// Children with no image are skipped before the name is read, and only direct
				// subviews are checked, so an image nested deeper does not identify the button.
				if (child instanceof ImageView && ((ImageView) child).getImage() != null
						&& image.equals(((ImageView) child).getImage().getImageName())) {
					return button;
				}
			}
		}
		return null;
	}

	/** True when the button is shown; call on the frame thread. */
	static boolean shows(String image) {
		return button(image) != null;
	}

	/** True when the button is shown at full size, enabled, and it and all that holds it take touches; frame thread. */
	static boolean ready(String image) {
		AbstractButton<?> button = button(image);
		// A button still scaling (scale not exactly 1), or one whose state has both bits of mask 3
		// set, is not ready.
		if (button == null || button.getScaleX() != 1 || (button.getState() & 3) == 3) {
			return false;
		}
		// Walks up through getParentNode to the root, because a single holder that ignores
		// interaction is enough to swallow the tap.
		for (Node node = button; node != null; node = node.getParentNode()) {
			if (!node.isInteractionEnabled()) {
				return false;
			}
		}
		return true;
	}

	/** Where the ready button is on the screen (x, y, width, height), or null; call on the frame thread. */
	private static List<Float> placeIfReady(String image) {
		if (!ready(image)) {
			return null;
		}
		AbstractButton<?> button = button(image);
		// The button's own bounds are converted with a null target into window coordinates, so the
		// result changes whenever the button or any holder moves or zooms.
		Rect rect = View.convertRect(new Rect(0, 0, button.getWidth(), button.getHeight()), button, null, null);
		// Returns a List rather than the Rect so that equals in tap compares the four numbers.
		return Arrays.asList(rect.x, rect.y, rect.width, rect.height);
	}

	/** Waits until the button takes touches and stays put on the screen (what holds it may still zoom in), then taps it once. */
	public static void tap(Host host, String image) {
		// Holds the previous poll's place; it is an array so the lambda can write to it.
		Object[] last = new Object[1];
		boolean still = host.idleUntil(() -> {
			List<Float> place = host.onFrameThread(() -> placeIfReady(image));
			// Two equal non-null readings in a row mean the button is ready and did not move
			// between polls; the first poll never matches, because last starts as null.
			boolean same = place != null && place.equals(last[0]);
			last[0] = place;
			if (!same) {
				// The 0.05 s wait happens only on a miss, so the next reading is taken later and a
				// button that is still moving shows a different place.
				host.idle(0.05);
			}
			return same;
		}, 30);
		// idleUntil gave up after its limit of 30 without two matching readings.
		if (!still) {
			throw new AssertionError("no button " + image);
		}
		// The button is looked up again on the frame thread and tapped at its middle.
		Player.tap(host, host.onFrameThread(() -> button(image)));
	}

	/** Presses and releases the device's key (KeyEvent.KEYCODE_BACK, KEYCODE_MENU) on the GL view. */
	static void key(Host host, int code) {
		// A down and then an up, each stamped with the current uptime, are sent straight to the GL
		// view from the calling thread.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			long now = SystemClock.uptimeMillis();
			Director.getView().dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
		}
		// Idles 0.1 s so the scene can react before the caller checks anything.
		host.idle(0.1);
	}

	/** The texts of the shown labels under the view; call on the frame thread. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (Label label : Player.visible(root, Label.class, new ArrayList<Label>())) {
			texts.add(label.getText().toString());
		}
		return texts;
	}

	/** Types a wrong word after the given first letter and submits it; the round then has one guess and some score. */
	static void guessOnce(Host host, GameScene scene) {
		// The round is read before typing so that the wait checks this round's count; the guess's
		// first letter is dropped, as in RoundPlayer.fill, because typing starts at slot 1.
		Round round = Game.getGame().getCurrentRound();
		// with no letter misplaced, the first-time "possible letters" pop-up stays away
		Player.type(host, scene, RoundPlayer.guess(round, false, new ArrayList<String>()).substring(1));
		Player.tap(host, scene.getBottomPanel().getSubmitButton());
		// Both failures, no counted guess within 30 and a score that is not above zero, give the
		// same assertion.
		if (!host.idleUntil(() -> round.getGuessCount() == 1, 30) || Game.getGame().getScore() <= 0) {
			throw new AssertionError("the guess was not taken");
		}
	}

	/** A fresh game took the old one's place, and the player plays it: no score, no guesses, the clock running. */
	static void assertNewGameInPlay(Host host, GameScene scene, Game old) {
		Game game = Game.getGame();
		assertNotSame(old, game);
		assertSame(game, scene.getGame());
		assertEquals(0, game.getScore());
		assertEquals(0, game.getCurrentRound().getGuessCount());
		// The screen and the clock can lag behind the new Game's creation, so they are polled
		// rather than read once.
		assertTrue(host.idleUntil(() -> scene.getCurrentScreen() == GameScene.SCREEN_GAMEPLAY && game.getTimerRunning(), 30));
		// No floating guess view may remain on screen after the new game starts.
		assertTrue(host.onFrameThread(() -> Player.visible(scene, FloatingGuessView.class, new ArrayList<FloatingGuessView>()).isEmpty()));
	}
}
