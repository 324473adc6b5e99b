package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.game.Round;
import com.welronix.wordsplosion.game.WordList;
import com.welronix.wordsplosion.scene.GameScene;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedGameTest {
	/** A word the round takes as a guess that is not its secret word. */
	static String wrongGuess(String secret) {
		WordList words = WordList.getDictionary();
		for (int i = 0; i < words.count(); i++) {
			String word = words.getWordAt(i);
			if (word.length() == secret.length() && word.charAt(0) == secret.charAt(0) && !word.equals(secret)) {
				return word;
			}
		}
		throw new AssertionError("no guess for " + secret);
	}

	@Test
	public void aGamePausedMidRoundComesBackOnTheNextStart() throws Exception {
		Host host = Host.start();
		GameScene scene = Player.play(host);
		Game game = Game.getGame();
		Round round = game.getCurrentRound();
		String secret = round.getSecretWord();
		String guess = wrongGuess(secret);
		// The first letter is given; the player types the rest and submits.
		Player.type(host, scene, guess.substring(1));
		Player.tap(host, scene.getBottomPanel().getSubmitButton());
		assertTrue(host.idleUntil(() -> round.getGuessCount() == 1, 30));
		assertTrue(game.getScore() > 0);

		// Leaving the app pauses the game and saves it.
		host.controller.pause();
		assertEquals(GameScene.SCREEN_PAUSED, scene.getCurrentScreen());
		assertFalse(game.getTimerRunning());

		// The next start builds the game and its scene from the save on the activity's load thread.
		Method restore = MainApplication.class.getDeclaredMethod("restoreSavedGame");
		restore.setAccessible(true);
		FutureTask<Object> load = new FutureTask<Object>(() -> restore.invoke(null));
		new Thread(load, "Game Load Thread").start();
		assertTrue(host.idleUntil(load::isDone, 60));
		assertTrue((Boolean) load.get());
		Game restored = Game.getGame();
		assertNotSame(game, restored);
		assertEquals(secret, restored.getCurrentRound().getSecretWord());
		assertEquals(1, restored.getCurrentRound().getGuessCount());
		assertEquals(guess, restored.getCurrentRound().getGuess(0));
		assertEquals(game.getScore(), restored.getScore());
		assertEquals(game.getCurrentRoundNumber(), restored.getCurrentRoundNumber());
		assertEquals(game.getLives(), restored.getLives());
		GameScene restoredScene = MainApplication.getMainApplication().getCurrentGameScene();
		assertNotSame(scene, restoredScene);
		assertSame(restored, restoredScene.getGame());
	}
}
