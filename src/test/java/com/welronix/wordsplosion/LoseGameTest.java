/*
 * Plays through the loss of one life and then the end of the game, using the lose and megalose
 * cheats to use up guesses. It checks the life lights, the game-over tally, and the high score
 * saved in preferences. It then taps Play Again, which must replace Game.getGame() with a new game
 * shown on the same scene. The steps depend on their order: the high score starts at 0, so any
 * positive final score is new.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.system.Preferences;
import com.welronix.ui.View;
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.Label;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.scene.TutorialScene;
import com.welronix.wordsplosion.view.BouncyButton;
import com.welronix.wordsplosion.view.GrayingBouncyButton;
import com.welronix.wordsplosion.view.ScoreDisplay;
import com.welronix.wordsplosion.view.TotalScoreField;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoseGameTest {
	/** The texts of the visible labels under the views of the type. */
	private static <T extends View> List<String> texts(Host host, GameScene scene, Class<T> type) {
		return host.onFrameThread(() -> {
			List<String> found = new ArrayList<String>();
			for (T view : Player.visible(scene, type, new ArrayList<T>())) {
				for (Label label : Player.visible(view, Label.class, new ArrayList<Label>())) {
					found.add(label.getText().toString());
				}
			}
			return found;
		});
	}

	/** How many full lights the life display shows. */
	private static int lightsShown(Host host, GameScene scene) {
		return host.onFrameThread(() -> {
			int lights = 0;
			// Only sprites named life_full.png are counted; other sprites in the life display are
			// ignored.
			for (AtlasSprite sprite : Player.visible(scene.getLifeDisplay(), AtlasSprite.class, new ArrayList<AtlasSprite>())) {
				if ("life_full.png".equals(sprite.getSpriteName())) {
					lights++;
				}
			}
			return lights;
		});
	}

	/** Types a wrong guess that reveals no letter and submits it. */
	private static void wrongGuess(Host host, GameScene scene) {
		String guess = RoundPlayer.guess(Game.getGame().getCurrentRound(), false, new ArrayList<String>());
		// Waits for the timer first, so the letters go into an input that takes them.
		assertTrue(host.idleUntil(() -> Game.getGame().getTimerRunning(), 30));
		RoundPlayer.fill(host, scene, guess);
		Player.tap(host, scene.getBottomPanel().getSubmitButton());
	}

	@Test
	public void theFifthWrongGuessCostsALifeAndTheLastLifeEndsTheGameWithANewHighScore() throws Exception {
		Host host = Host.start();
		// The possible-letters pop-up has been seen (as the help screen marks it).
		TutorialScene.setItemRead(TutorialScene.ITEM_MISPLACED_LETTERS, true);
		GameScene scene = Player.play(host);
		Game game = Game.getGame();
		Round round = game.getCurrentRound();
		assertEquals(0, Game.getHighScore());
		assertEquals(3, lightsShown(host, scene));

		// Four guesses used (as the lose cheat spends them), the fifth wrong guess costs a life and the next round
		// starts with another word.
		RoundPlayer.cheat(host, "lose");
		wrongGuess(host, scene);
		// The guess count is read on the old round object, which keeps its five guesses after the
		// next round begins.
		assertTrue(host.idleUntil(() -> round.getGuessCount() == 5, 10));
		assertEquals(2, game.getLives());
		assertEquals(2, game.getCurrentRoundNumber());
		assertNotSame(round, game.getCurrentRound());
		// The lights change through an animation, so the count is polled for up to 15.
		assertTrue(host.idleUntil(() -> lightsShown(host, scene) == 2, 15));
		assertEquals(GameScene.SCREEN_GAMEPLAY, scene.getCurrentScreen());

		// With one life left and one guess (as the megalose cheat leaves them), a wrong guess ends the game.
		assertTrue(host.idleUntil(() -> game.getTimerRunning(), 30));
		RoundPlayer.cheat(host, "megalose");
		wrongGuess(host, scene);
		assertTrue(host.idleUntil(() -> game.isGameOver(), 10));
		int score = game.getScore();
		// A positive score is what makes it beat the starting high score of 0.
		assertTrue(score > 0);
		// The game-over screen tallies the total and shows the new high score, which the preferences keep.
		assertTrue(host.idleUntil(() -> scene.getCurrentScreen() == GameScene.SCREEN_GAME_OVER, 10));
		assertTrue(host.idleUntil(() -> texts(host, scene, TotalScoreField.class).contains(String.valueOf(score)), 30));
		assertTrue(game.isNewHighScore());
		assertTrue(host.idleUntil(() -> !RoundPlayer.shown(host, scene, "newhighscore.ctx").isEmpty(), 5));
		assertEquals(score, Game.getHighScore());
		assertEquals(score, Preferences.getSharedPreferences().getInt("highscore"));

		// Play again: a new game whose score display shows the high score.
		assertTrue(host.idleUntil(() -> {
			List<BouncyButton> again = host.onFrameThread(() -> {
				List<BouncyButton> found = new ArrayList<BouncyButton>();
				for (BouncyButton button : Player.visible(scene, BouncyButton.class, new ArrayList<BouncyButton>())) {
					// Play Again is found as the one tag-0 BouncyButton that is not a
					// GrayingBouncyButton. It is tapped only when exactly one matches and the game
					// is still the old one. The loop repeats every half second until a new Game
					// replaces it.
					if (button.tag == 0 && !(button instanceof GrayingBouncyButton)) {
						found.add(button);
					}
				}
				return found;
			});
			if (Game.getGame() == game && again.size() == 1) {
				Player.tap(host, again.get(0));
				host.idle(0.5);
			}
			return Game.getGame() != game;
		}, 30));
		Game next = Game.getGame();
		assertSame(next, scene.getGame());
		assertEquals(3, next.getLives());
		assertEquals(0, next.getScore());
		assertTrue(host.idleUntil(() -> {
			List<String> shown = texts(host, scene, ScoreDisplay.class);
			// The display must show both the new score of 0 and the previous game's score as the
			// high score.
			return shown.contains("0") && shown.contains(String.valueOf(score));
		}, 30));
	}
}
