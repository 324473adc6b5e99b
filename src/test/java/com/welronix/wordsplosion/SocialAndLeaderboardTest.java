/*
 * Drives the game in-process under Robolectric from the menu to a lost game, and checks what
 * leaves the app: view intents for the social pages and the tweet, the score handed to
 * AmazonGamesClient, and the Facebook feed dialog. The store flag is set before Host.start, so it
 * is in place when the app starts. Each step after that waits, through the host's idle loop, for
 * its effect within a timeout in seconds.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.amazon.ags.api.AmazonGamesClient;
import com.facebook.widget.WebDialog;
import com.welronix.host.Host;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.misc.CheatCodes;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SocialAndLeaderboardTest {
	/** The URL of the next view intent the app starts. */
	private static Uri nextViewedURL(Host host) {
		// A one-element array is used because the lambda cannot assign a local.
		// getNextStartedActivity takes the intent off Robolectric's list, so a later call waits
		// for a newer one.
		Intent[] started = new Intent[1];
		assertTrue(host.idleUntil(() -> (started[0] = shadowOf(host.activity).getNextStartedActivity()) != null, 10));
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		return started[0].getData();
	}

	@Test
	public void theMenuOpensTheSocialPagesAndAGameOverScoreIsRankedAndShared() throws Exception {
		// An Amazon build (build.plist's store "amazon") sets up the GameCircle leaderboards; social buttons show as in every
		// build that is not superclean.
		ResourceLoader.setContext(RuntimeEnvironment.getApplication());
		Layout.getBuild().getDictionary("buildflags").put("store", "amazon");
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		GameScene scene = (GameScene) Director.getCurrentScene();

		// The menu's Facebook and Twitter buttons open the game's pages.
		MenuHands.tap(host, "btn_facebook_menu_normal.ctx");
		assertEquals("http://www.publisher.example/redir/wordsplosion_android_facebook.html", nextViewedURL(host).toString());
		MenuHands.tap(host, "btn_twitter_menu_normal.ctx");
		assertEquals("http://www.publisher.example/redir/wordsplosion_android_twitter.html", nextViewedURL(host).toString());

		// A game lost at its last guess of its last life (the cheat console's "megalose", then one wrong guess).
		Player.play(host);
		Game game = Game.getGame();
		// doCheat's answer comes back through onFrameThread and must be true.
		assertTrue(host.onFrameThread(() -> CheatCodes.doCheat("megalose")));
		// The word from RoundPlayer.guess is typed without its first letter, which the round
		// already shows.
		Player.type(host, scene, RoundPlayer.guess(game.getCurrentRound(), false, new ArrayList<String>()).substring(1));
		Player.tap(host, scene.getBottomPanel().getSubmitButton());
		assertTrue(host.idleUntil(() -> scene.getCurrentScreen() == GameScene.SCREEN_GAME_OVER, 30));
		int score = game.getScore();
		assertTrue(score > 0);

		// The score went to GameCircle at game over; the leaderboard button opens its overlay.
		assertTrue(host.idleUntil(() -> Long.valueOf(score).equals(AmazonGamesClient.getSubmittedScore("bestscores")), 10));
		MenuHands.tap(host, "btn_scores_normal.ctx");
		assertTrue(host.idleUntil(() -> AmazonGamesClient.getLeaderboardsOverlaysShown() == 1, 10));

		// Sharing on Facebook logs in and opens the feed dialog with the score.
		MenuHands.tap(host, "btn_facebook_normal.ctx");
		// The latest dialog is whichever was shown last, so the check polls until it is the
		// WebDialog.
		assertTrue(host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WebDialog, 10));
		WebDialog feed = (WebDialog) ShadowDialog.getLatestDialog();
		assertEquals("I earned " + score + " points in Wordsplosion by guessing 0 words.", feed.getParameters().getString("name"));

		// Sharing on Twitter opens twitter.com's share page with the score.
		MenuHands.tap(host, "btn_twitter_normal.ctx");
		Uri tweet = nextViewedURL(host);
		assertEquals("twitter.com", tweet.getHost());
		assertEquals("/share", tweet.getPath());
		// getQueryParameter decodes the text, so the #, the two spaces and the score are compared
		// as written.
		assertEquals("Just played #Wordsplosion and got " + score + " points by guessing 0 words.  Try to beat me!",
				tweet.getQueryParameter("text"));
	}
}
