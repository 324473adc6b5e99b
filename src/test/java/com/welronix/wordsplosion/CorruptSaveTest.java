/*
 * Writes cut-off copies of the saved game and saved scene files into the app's files directory,
 * then starts the app. It checks that play begins fresh (round 1, score 0, no guesses) and that a
 * restore failure was logged. The files are written before Host.start, so they are in place for
 * the first launch.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.ui.Director;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.scene.GameScene;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CorruptSaveTest {
	private static void write(String file, String content) throws Exception {
		// Writes into the Robolectric application's files directory and replaces any earlier
		// content of the file.
		FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), file));
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void unreadableSaveStartsANewGame() throws Exception {
		// The Store's files of the saved game and scene (private location), cut off mid-way.
		write("WSSavedGame_private.csd", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n\t<key>_uid</key>");
		// The scene file is not XML at all, so both files fail to parse, each in its own way.
		write("WSSavedGameScene_private.csd", "not a property list");
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		Game game = Game.getGame();
		assertEquals(1, game.getCurrentRoundNumber());
		assertEquals(0, game.getScore());
		assertEquals(0, game.getCurrentRound().getGuessCount());
		boolean reported = false;
		// ShadowLog records the app's Log calls; one message containing the text anywhere is
		// enough.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			reported |= item.msg.contains("Could not restore the saved game");
		}
		assertTrue(reported);
	}
}
