/*
 * Checks in one test how the back and menu keys move the scene between play and the pause screen,
 * with the clock stopping and starting again. It then checks that Help pushes a TutorialScene that
 * back pops onto the same pause screen. Finally, New Game's Start Over? prompt is closed by back
 * without loss and confirmed by Yes into a fresh Game. A guess is made first so the new game can
 * be told from the old one by its guess count and score.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.welronix.host.Host;
import com.welronix.ui.Director;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.scene.TutorialScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The back and menu keys in play and on the pause screen, help from the pause screen, and starting over from there. */
@RunWith(RobolectricTestRunner.class)
public class PauseScreenTest {
	@Test
	public void keysPauseAndResumeAndStartingOverGivesANewGame() throws Exception {
		Host host = Host.start();
		GameScene scene = Player.play(host);
		MenuHands.guessOnce(host, scene);
		Game game = Game.getGame();
		int score = game.getScore();

		// In play the back key pauses and stops the clock; on the pause screen it resumes.
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		// The screen change is polled, but the clock is read once right after it, so the pause
		// must already have stopped the clock.
		assertTrue(host.idleUntil(() -> scene.getCurrentScreen() == GameScene.SCREEN_PAUSED, 10));
		assertFalse(game.getTimerRunning());
		// Waiting for Resume to be ready lets the pause screen settle before the second back is
		// sent.
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_resume_normal.ctx"), 30));
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		// The same key now resumes rather than pausing again, because the scene is on the pause
		// screen.
		assertTrue(host.idleUntil(() -> scene.getCurrentScreen() == GameScene.SCREEN_GAMEPLAY && game.getTimerRunning(), 30));
		// Once play resumes, Resume is no longer shown.
		assertFalse(host.onFrameThread(() -> MenuHands.shows("btn_resume_normal.ctx")));

		// The menu key pauses too.
		MenuHands.key(host, KeyEvent.KEYCODE_MENU);
		assertTrue(host.idleUntil(() -> scene.getCurrentScreen() == GameScene.SCREEN_PAUSED, 10));
		assertFalse(game.getTimerRunning());

		// Help from the pause screen pushes the tutorial; back closes it, onto the pause screen again.
		MenuHands.tap(host, "btn_help_normal.ctx");
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof TutorialScene, 30));
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_helpitem0_normal.ctx"), 30));
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		// Comparing with the same scene object shows that back popped the tutorial rather than a
		// new GameScene being built.
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() == scene, 30));
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_resume_normal.ctx"), 30));
		// The pause screen is still the current screen after the tutorial closes.
		assertEquals(GameScene.SCREEN_PAUSED, scene.getCurrentScreen());

		// New Game on the pause screen asks "Start Over?"; back closes the prompt and the game goes on.
		MenuHands.tap(host, "btn_newgame_normal.ctx");
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_no_normal.ctx"), 30));
		assertTrue(host.onFrameThread(() -> MenuHands.texts(scene.getStartOverConfirmView())).contains("Start Over?"));
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		// Back here closes only the prompt: Resume is ready again and the No button is gone.
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_resume_normal.ctx") && !MenuHands.shows("btn_no_normal.ctx"), 30));
		assertSame(game, Game.getGame());
		assertEquals(1, game.getCurrentRound().getGuessCount());
		assertEquals(score, game.getScore());

		// Yes starts a new game at once.
		MenuHands.tap(host, "btn_newgame_normal.ctx");
		// Yes needs the prompt again, which the New Game tap just before it reopened.
		MenuHands.tap(host, "btn_yes_normal.ctx");
		MenuHands.assertNewGameInPlay(host, scene, game);
	}
}
