/*
 * Starts the game in-process and checks that it settles on the menu screen of the application's
 * current GameScene, with at least four buttons on screen. The buttons are counted on the frame
 * thread, where the view tree may be read.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Walks the tree depth-first and fills the list it is given. A button's own subviews are
	 * walked too, so buttons nested in buttons each count.
	 */
	static List<Button> visibleButtons(View view, List<Button> found) {
		if (view instanceof Button && view.isVisibleOnScreen()) {
			found.add((Button) view);
		}
		for (View child : view.getSubviews()) {
			visibleButtons(child, found);
		}
		return found;
	}

	@Test
	public void startReachesTheMainMenu() throws Exception {
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		GameScene scene = (GameScene) Director.getCurrentScene();
		assertSame(scene, MainApplication.getMainApplication().getCurrentGameScene());
		// The menu intro animates the buttons in.
		assertTrue(host.idleUntilOnFrameThread(() -> visibleButtons(scene, new ArrayList<Button>()).size() >= 4, 30));
		assertEquals(GameScene.SCREEN_MENU, scene.getCurrentScreen());
	}
}
