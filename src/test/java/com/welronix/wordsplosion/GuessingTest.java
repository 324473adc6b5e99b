/*
 * Plays one round through the UI: a non-word, a timeout, a hint, and finally the secret word.
 * Cheats run through RoundPlayer.cheat to shorten waits and to set the streak and bonus. The steps
 * share one round, so their order carries the state. The timeout uses guess 0, the hint needs the
 * filled bonus bar, and the winning guess is the second, which triples the round's points.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.view.Label;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.game.WordList;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.view.GuessInputView;
import com.welronix.wordsplosion.view.HUD;
import com.welronix.wordsplosion.view.ScoreDisplay;
import com.welronix.wordsplosion.view.StreakDisplayView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuessingTest {
	/** Whether a label under the score display shows the text. */
	private static boolean scoreShows(Host host, GameScene scene, String text) {
		// Runs on the frame thread and compares each label's full text exactly, so "150" does not
		// match a label showing "1500".
		return host.onFrameThread(() -> {
			for (ScoreDisplay display : Player.visible(scene, ScoreDisplay.class, new ArrayList<ScoreDisplay>())) {
				for (Label label : Player.visible(display, Label.class, new ArrayList<Label>())) {
					if (text.equals(label.getText().toString())) {
						return true;
					}
				}
			}
			return false;
		});
	}

	@Test
	public void aNonWordATimeoutAHintAndTheSecretWordInOneRound() throws Exception {
		Host host = Host.start();
		GameScene scene = Player.play(host);
		Game game = Game.getGame();
		Round round = game.getCurrentRound();
		String secret = round.getSecretWord();
		HUD hud = scene.getBottomPanel().getHud();
		GuessInputView input = scene.getGuessInput();
		View submit = scene.getBottomPanel().getSubmitButton();

		// A string with the right first letter that is no word: "not in dictionary", no guess used, the row kept.
		String nonWord = secret.charAt(0) + "zqzq";
		assertFalse(WordList.getDictionary().containsWord(nonWord));
		RoundPlayer.fill(host, scene, nonWord);
		Player.tap(host, submit);
		assertTrue(host.idleUntil(() -> !RoundPlayer.shown(host, hud, "sign_notindictionary.ctx").isEmpty(), 10));
		assertEquals(0, round.getGuessCount());
		assertEquals(nonWord, host.onFrameThread(input::getText));

		// The clock runs out (sped up as the diequick and tdf cheats do): a "?????" guess is used and "Time's up" shows.
		RoundPlayer.cheat(host, "diequick");
		RoundPlayer.cheat(host, "tdf:3");
		// The timed-out guess is stored as five question marks and counts as guess 0.
		assertTrue(host.idleUntil(() -> round.getGuessCount() == 1, 30));
		assertEquals("?????", round.getGuess(0));
		assertTrue(host.idleUntil(() -> !RoundPlayer.shown(host, hud, "sign_timesup.ctx").isEmpty(), 10));
		RoundPlayer.cheat(host, "diequick");
		RoundPlayer.cheat(host, "tdf:1");
		// The row is emptied for the next guess, and the clock runs again.
		assertTrue(host.idleUntil(() -> game.getTimerRunning(), 30));
		assertEquals(1, round.getGuessCount());
		// A char value of 0 at slot 4 means the last slot of the row is empty.
		assertEquals(0, host.onFrameThread(() -> input.getLetter(4)).charValue());

		// Score fills the bonus bar (as the hintnow cheat adds it): the hint button pops out; a tap reveals a letter.
		boolean[] knownBefore = round.getKnownLetters().clone();
		RoundPlayer.cheat(host, "hintnow");
		Button hint = hud.getHintButton();
		assertTrue(host.idleUntil(() -> host.onFrameThread(hint::isVisibleOnScreen), 10));
		// It springs out to its place first.
		host.idle(1);
		assertTrue(host.idleUntil(() -> {
			// Taps only while no hint has been used and the button is on screen, so a tap that has
			// already landed is not repeated.
			if (game.getHintUsedCount() == 0 && host.onFrameThread(hint::isVisibleOnScreen)) {
				Player.tap(host, hint);
			}
			return game.getHintUsedCount() == 1;
		}, 10));
		int revealed = -1;
		// Index 0 is skipped and revealed must be above 0, so the hint is expected among letters 1
		// to 4; the last newly known index wins.
		for (int i = 1; i < 5; i++) {
			if (!knownBefore[i] && round.getKnownLetters()[i]) {
				revealed = i;
			}
		}
		assertTrue(revealed > 0);
		final int slot = revealed;
		assertTrue(host.idleUntil(() -> host.onFrameThread(() -> input.getLetter(slot)) == secret.charAt(slot), 10));
		assertEquals(secret.charAt(slot), host.onFrameThread(() -> scene.getMainWordDisplay().getKnownLetterAtIndex(slot)).charValue());
		// Using the hint spends the bonus points down to 0.
		assertEquals(0, game.getBonusPoints());

		// The secret word, four in a row before it (as the streaklength cheat sets), with the time bonus off: the next
		// round with a new word, the score up as the rules give it, and the streak banner.
		RoundPlayer.cheat(host, "streaklength:4");
		RoundPlayer.cheat(host, "timeBonus:0");
		int roundNumber = game.getCurrentRoundNumber();
		int score = game.getScore();
		RoundPlayer.fill(host, scene, secret);
		Player.tap(host, submit);
		assertTrue(host.idleUntil(() -> game.getCurrentRoundNumber() == roundNumber + 1, 10));
		assertNotEquals(secret, game.getCurrentRound().getSecretWord());
		assertEquals(5, game.getCurrentStreakLength());
		assertEquals(1, game.getCorrectWordCount());
		// Five right letters at 10 each, 50 more for each of the three neither given nor hinted; 100 for the word,
		// 4 * (4 + 15) for the streak; the second guess multiplies the round's points (the timed-out one's 0) by 3 more.
		int won = 5 * 10 + 3 * 50 + 100 + 4 * (4 + 15);
		// won = 50 + 150 + 100 + 76 = 376. With the extra 3 * 376 = 1128, the score must rise by
		// exactly 1504.
		assertEquals(score + won + 3 * won, game.getScore());
		assertTrue(host.idleUntil(() -> !host.onFrameThread(() -> Player.visible(scene, StreakDisplayView.class,
				new ArrayList<StreakDisplayView>())).isEmpty(), 10));
		// The score display tallies up to the new score.
		assertTrue(host.idleUntil(() -> scoreShows(host, scene, String.valueOf(game.getScore())), 10));
		// The new round starts with no guesses.
		assertEquals(0, game.getCurrentRound().getGuessCount());
	}
}
