/*
 * Walks through starting over from the main menu in one test. A fresh launch shows Play alone;
 * after a guess, back plus the pause screen's Menu button give a menu with Resume and New Game
 * instead. New Game raises a Start Over? prompt: No keeps the same Game with its guess and score,
 * and Yes replaces the Game. Because the menu animates, each step waits with idleUntil or
 * idleUntilOnFrameThread for buttons to become ready before it checks anything.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import com.welronix.host.Host;
import com.welronix.ui.Director;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.scene.GameScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting over from the main menu, whose Resume and New Game show only while a game is in progress. */
@RunWith(RobolectricTestRunner.class)
public class MenuStartOverTest {
	@Test
	public void newGameOnTheMenuAsksAndStartsOver() throws Exception {
		Host host = Host.start();
		// An untouched game offers Play only, no Resume or New Game.
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_play_normal.ctx"), 30));
		// Checked only after Play is ready, so the menu has finished appearing; shows is used
		// rather than ready, so even a button still animating in fails the check.
		assertFalse(host.onFrameThread(() -> MenuHands.shows("btn_resume_normal.ctx") || MenuHands.shows("btn_newgame_wide_normal.ctx")));

		// With a guess made, the pause screen's Menu leads to a menu offering Resume and New Game instead of Play.
		GameScene scene = Player.play(host);
		MenuHands.guessOnce(host, scene);
		Game game = Game.getGame();
		// The score is kept so that No can later be shown to leave it unchanged.
		int score = game.getScore();
		// Back pauses play, which gives the pause screen whose small Menu button is tapped next.
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		MenuHands.tap(host, "btn_menu_small_normal.ctx");
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_resume_normal.ctx") && MenuHands.ready("btn_newgame_wide_normal.ctx"), 30));
		assertFalse(host.onFrameThread(() -> MenuHands.shows("btn_play_normal.ctx")));
		assertEquals(GameScene.SCREEN_MENU, scene.getCurrentScreen());

		// New Game asks "Start Over?"; No keeps the game and brings Resume and New Game back.
		MenuHands.tap(host, "btn_newgame_wide_normal.ctx");
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_no_normal.ctx"), 30));
		assertTrue(host.onFrameThread(() -> MenuHands.texts(scene.getStartOverConfirmView())).contains("Start Over?"));
		// While the prompt is up, Resume is hidden.
		assertFalse(host.onFrameThread(() -> MenuHands.shows("btn_resume_normal.ctx")));
		MenuHands.tap(host, "btn_no_normal.ctx");
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_resume_normal.ctx") && MenuHands.ready("btn_newgame_wide_normal.ctx")
				&& !MenuHands.shows("btn_no_normal.ctx"), 30));
		// The same Game object, still with one guess and the old score, shows that No discarded
		// nothing.
		assertSame(game, Game.getGame());
		assertEquals(1, game.getCurrentRound().getGuessCount());
		assertEquals(score, game.getScore());

		// Yes starts a new game.
		MenuHands.tap(host, "btn_newgame_wide_normal.ctx");
		// MenuHands.tap waits for Yes itself, so no separate readiness check is needed before it.
		MenuHands.tap(host, "btn_yes_normal.ctx");
		MenuHands.assertNewGameInPlay(host, scene, game);
	}
}
