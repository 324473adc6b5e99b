/*
 * Plays the game through the same path a finger takes. Views are found by walking the tree with
 * visible, their points are converted to window coordinates on the frame thread, shifted by the
 * key window's position and sent as MotionEvents to Director's GL view. play uses this to get from
 * the main menu into a running round, and type turns letters into taps at keyboard rectangles read
 * from the layout properties. Methods that take a Host may be called from the test thread; visible
 * must run on the frame thread.
 */
package com.welronix.wordsplosion;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.host.Host;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.util.Rect;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.view.BouncyButton;
import com.welronix.wordsplosion.view.Keyboard;

import java.util.ArrayList;
import java.util.List;

/** Plays the running game as a player does: finds what is on screen and taps it through the GL view. */
public class Player {
	/** The tag MainMenuScreen gives its play button. */
	private static final int PLAY_BUTTON = 0;

	/** The views of the type that are shown, under root; call on the frame thread. */
	public static <T extends View> List<T> visible(View root, Class<T> type, List<T> found) {
		// A depth-first walk that checks the root before its children, so results come in tree
		// order; children are searched even when the root itself is not shown.
		if (type.isInstance(root) && root.isVisibleOnScreen()) {
			found.add(type.cast(root));
		}
		for (View child : root.getSubviews()) {
			visible(child, type, found);
		}
		// Returns the caller's list so that a new list can be passed inline and used at once.
		return found;
	}

	/** Taps the middle of the rectangle (in the view's coordinates) with one finger. */
	public static void tap(Host host, View view, Rect rect) {
		// The middle is taken in the view's own coordinates, for example a 40 by 20 rect at 0,0
		// gives 20,10, and is then converted with a null target.
		Point at = host.onFrameThread(() -> View.convertPoint(new Point(rect.x + rect.width / 2, rect.y + rect.height / 2),
				view, null, null));
		// The converted point is offset by the key window's position to get the GL view's touch
		// coordinates.
		Point window = Director.getWindowPosition(Director.getKeyWindow());
		// Down and up share one down time so the view treats them as a single gesture.
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x + window.x, at.y + window.y, 0);
			Director.getView().dispatchTouchEvent(event);
			// Each obtained event is recycled once it has been dispatched.
			event.recycle();
			// a finger is slower than the frames: each touch is handled in a frame of its own
			long frame = Director.getFrameCount();
			host.idle(0.1);
			// After the 0.1 s wait it also waits until at least two more frames are counted,
			// within a limit of 5, so the down and the up fall in different frames.
			host.idleUntil(() -> Director.getFrameCount() >= frame + 2, 5);
		}
	}

	/**
	 * Taps the middle of the view's whole bounds, with the size read on the frame thread.
	 */
	public static void tap(Host host, View view) {
		tap(host, view, host.onFrameThread(() -> new Rect(0, 0, view.getWidth(), view.getHeight())));
	}

	/** From the main menu, taps Play and waits until the round's clock runs. */
	public static GameScene play(Host host) {
		if (!host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60)) {
			throw new AssertionError("no GameScene");
		}
		GameScene scene = (GameScene) Director.getCurrentScene();
		// The menu animates its buttons in and enables them at the end; a tap before that is ignored.
		boolean playing = host.idleUntil(() -> {
			// Each poll collects the shown buttons tagged PLAY_BUTTON; a tap is sent only while
			// the scene is on the menu and exactly one is found, followed by 0.5 s to react, so
			// taps repeat until the screen turns to gameplay or the limit of 60 runs out.
			List<BouncyButton> play = host.onFrameThread(() -> {
				List<BouncyButton> found = new ArrayList<BouncyButton>();
				for (BouncyButton button : visible(scene, BouncyButton.class, new ArrayList<BouncyButton>())) {
					if (button.tag == PLAY_BUTTON) {
						found.add(button);
					}
				}
				return found;
			});
			if (scene.getCurrentScreen() == GameScene.SCREEN_MENU && play.size() == 1) {
				tap(host, play.get(0));
				host.idle(0.5);
			}
			return scene.getCurrentScreen() == GameScene.SCREEN_GAMEPLAY;
		}, 60);
		// Reaching the gameplay screen is not enough: the round's clock must also be running
		// within 60.
		if (!playing || !host.idleUntil(() -> Game.getGame().getTimerRunning(), 60)) {
			throw new AssertionError("the game did not start");
		}
		return scene;
	}

	/** Types the letters on the on-screen keyboard, each key where the layout puts it. */
	public static void type(Host host, GameScene scene, String letters) {
		Keyboard keyboard = scene.getBottomPanel().getKeyboard();
		// The per-letter rects in GameScene.Keyboard.buttons are in the keyboard's coordinates,
		// which tap converts; each letter is looked up by its own one-character string.
		Dictionary keys = Layout.getDefaultProperties().getChildDictionary("GameScene.Keyboard.buttons", false);
		for (char letter : letters.toCharArray()) {
			tap(host, keyboard, Utilities.getRect(keys.getDictionary(String.valueOf(letter)), "rect"));
		}
	}
}
