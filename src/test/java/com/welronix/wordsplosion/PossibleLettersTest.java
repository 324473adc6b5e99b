/*
 * Plays a round through the possible-letters feature. The first wrong guess with a misplaced
 * letter brings up a help pop-up that holds the clock and marks its tutorial item read. A possible
 * letter is then dragged into an empty input slot and back out, a later such guess shows no
 * pop-up, and after the resettutorial cheat the pop-up returns and back closes it without pausing.
 * The used list keeps the three guesses distinct, and slot and centre turn views into screen
 * points for RoundPlayer.drag.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.welronix.host.Host;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Point;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.scene.TutorialScene;
import com.welronix.wordsplosion.view.BouncyButton;
import com.welronix.wordsplosion.view.GuessInputView;
import com.welronix.wordsplosion.view.LetterHolder;
import com.welronix.wordsplosion.view.MisplacedLetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PossibleLettersTest {
	/**
	 * The image name by which the pop-up is found among the scene's shown ImageViews.
	 */
	private static final String POPUP = "help_popup_possibleletters_large.ctx";

	/** Types a wrong guess with a letter of the secret word in the wrong place and submits it. */
	private static void guessWithMisplacedLetter(Host host, GameScene scene, List<String> used) {
		Round round = Game.getGame().getCurrentRound();
		// Asks for an unused word with a misplaced letter and records it, so the next call picks a
		// different word.
		String guess = RoundPlayer.guess(round, true, used);
		used.add(guess);
		// The count is read before submitting, so the wait checks for exactly one more guess.
		int count = round.getGuessCount();
		RoundPlayer.fill(host, scene, guess);
		Player.tap(host, scene.getBottomPanel().getSubmitButton());
		assertTrue(host.idleUntil(() -> round.getGuessCount() == count + 1, 10));
	}

	/** The input row's slot as the row lays it out. */
	private static LetterHolder slot(Host host, GuessInputView input, int i) {
		// The i-th shown LetterHolder under the row in tree order is taken as slot i.
		return host.onFrameThread(() -> Player.visible(input, LetterHolder.class, new ArrayList<LetterHolder>()).get(i));
	}

	/** The middle of the view on the screen. */
	private static Point centre(Host host, View view) {
		// Width and height are read on the frame thread and halved in the view's own coordinates
		// before conversion.
		return RoundPlayer.onScreen(host, view, host.onFrameThread(view::getWidth) / 2f, host.onFrameThread(view::getHeight) / 2f);
	}

	@Test
	public void possibleLettersPopUpOnceAndDragIntoAndOutOfTheRow() throws Exception {
		Host host = Host.start();
		GameScene scene = Player.play(host);
		Game game = Game.getGame();
		Round round = game.getCurrentRound();
		GuessInputView input = scene.getGuessInput();
		List<String> used = new ArrayList<String>();
		// The tutorial item must start out unread, because the pop-up is expected on the first
		// such guess.
		assertFalse(TutorialScene.isItemRead(TutorialScene.ITEM_MISPLACED_LETTERS));

		// The first guess with a letter in the wrong place: the possible-letters pop-up shows and stays, the clock waiting.
		guessWithMisplacedLetter(host, scene, used);
		assertTrue(host.idleUntil(() -> !RoundPlayer.shown(host, scene, POPUP).isEmpty(), 15));
		assertTrue(TutorialScene.isItemRead(TutorialScene.ITEM_MISPLACED_LETTERS));
		// After a further second the pop-up is still there and the clock is still stopped, so the
		// pop-up waits for the player.
		host.idle(1);
		assertFalse(RoundPlayer.shown(host, scene, POPUP).isEmpty());
		assertFalse(game.getTimerRunning());
		// Its OK button closes it, and the round goes on.
		ImageView popup = RoundPlayer.shown(host, scene, POPUP).get(0);
		// The pop-up's OK button is the first shown BouncyButton under it.
		BouncyButton ok = host.onFrameThread(() -> Player.visible(popup, BouncyButton.class, new ArrayList<BouncyButton>()).get(0));
		// OK is tapped again on every poll for as long as it is on screen, until the pop-up is
		// gone or the limit of 10 runs out.
		assertTrue(host.idleUntil(() -> {
			if (host.onFrameThread(ok::isVisibleOnScreen)) {
				Player.tap(host, ok);
			}
			return RoundPlayer.shown(host, scene, POPUP).isEmpty();
		}, 10));
		// Closing the pop-up restarts the clock.
		assertTrue(host.idleUntil(() -> game.getTimerRunning(), 30));

		// A possible letter dragged onto an empty slot of the input row fills it.
		MisplacedLetter possible = host.onFrameThread(() -> {
			// Takes the first shown possible-letter holder; null entries in the holders array are
			// skipped.
			for (MisplacedLetter letter : scene.getBottomPanel().getMisplacedLetterHolders()) {
				if (letter != null && letter.isVisibleOnScreen()) {
					return letter;
				}
			}
			return null;
		});
		assertNotNull(possible);
		// The letter it carries is read by the holder's index in the holders array.
		char letter = host.onFrameThread(() -> scene.getBottomPanel().getMisplacedLetter(
				Arrays.asList(scene.getBottomPanel().getMisplacedLetterHolders()).indexOf(possible)));
		// The search starts at slot 1 and stops at the first slot whose char is 0; for example,
		// with slots 0 and 1 filled it ends at 2. The round must leave some slot empty.
		int empty = 1;
		while (host.onFrameThread(input::getText).charAt(empty) != 0) {
			empty++;
		}
		// A final copy of the index so the lambdas can use it.
		final int target = empty;
		Point drop = centre(host, slot(host, input, target));
		// The dragged letter is held off the finger by the layout's touchOffset.
		int offset = Utilities.getIntYValue(Layout.getDefaultProperties().getChildDictionary("GameScene.DraggedLetter", false), "touchOffset");
		// The finger ends touchOffset below the slot's centre, so the letter, which is held that
		// far off the finger, lands on the slot.
		RoundPlayer.drag(host, centre(host, possible), new Point(drop.x, drop.y - offset));
		assertTrue(host.idleUntil(() -> host.onFrameThread(() -> input.getLetter(target)) == letter, 5));
		// Filling the slot hides the source holder among the possible letters.
		assertTrue(host.onFrameThread(possible::getHidden));

		// Dragged out of the row and dropped in the sky, it leaves the slot empty and shows among the possible letters again.
		RoundPlayer.drag(host, centre(host, slot(host, input, target)), new Point(300, 150));
		assertTrue(host.idleUntil(() -> host.onFrameThread(() -> input.getLetter(target)) == 0, 5));
		assertTrue(host.idleUntil(() -> !host.onFrameThread(possible::getHidden), 5));

		// The next guess with a misplaced letter shows no pop-up: it was seen.
		guessWithMisplacedLetter(host, scene, used);
		// The clock running again shows the guess was handled, and only then is the absence of the
		// pop-up checked.
		assertTrue(host.idleUntil(() -> game.getTimerRunning(), 30));
		assertTrue(RoundPlayer.shown(host, scene, POPUP).isEmpty());

		// Once the tutorial is reset (the resettutorial cheat), it shows again, and the back key closes it.
		RoundPlayer.cheat(host, "resettutorial");
		// This guess comes after the reset, so the pop-up is expected to show again.
		guessWithMisplacedLetter(host, scene, used);
		assertTrue(host.idleUntil(() -> !RoundPlayer.shown(host, scene, POPUP).isEmpty(), 15));
		// Down and up are sent directly, without the idle in MenuHands.key; the polling below lets
		// the frames pass.
		Director.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Director.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(host.idleUntil(() -> RoundPlayer.shown(host, scene, POPUP).isEmpty(), 10));
		// The back key only closed the pop-up: the game goes on rather than pausing.
		assertTrue(host.idleUntil(() -> game.getTimerRunning(), 30));
		assertEquals(GameScene.SCREEN_GAMEPLAY, scene.getCurrentScreen());
		// Three guesses were made, one per guessWithMisplacedLetter call, and none of them ended
		// the round.
		assertEquals(3, round.getGuessCount());
	}
}
