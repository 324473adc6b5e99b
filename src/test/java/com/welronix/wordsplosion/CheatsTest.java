/*
 * Starts the app, opens About from the main menu and enables cheats through the logo gesture and
 * its prompt. It then opens the in-game cheat console and runs codes, checking each one by the
 * console's status label and the game's state. The helpers find views by walking the current scene
 * with Player.visible on the frame thread. They wait by polling Host.idleUntil, never with fixed
 * sleeps. Every helper reads the host field, so they work only after the test has set it with
 * Host.start. Order matters: cheats must be enabled before the touch at the top left opens
 * CheatScene.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.welronix.host.Host;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.control.Button;
import com.welronix.ui.scene.CheatScene;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Point;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.menu.AboutMenu;
import com.welronix.wordsplosion.menu.StartOverConfirmView;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.view.BouncyButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheatsTest {
	/** The tag MainMenuScreen gives its info button. */
	private static final int INFO_BUTTON = 9;

	private Host host;

	private <T extends View> List<T> visible(Class<T> type) {
		// Reads the scene graph inside host.onFrameThread and returns the collected list to the
		// test thread.
		return host.onFrameThread(() -> Player.visible(Director.getCurrentScene(), type, new ArrayList<T>()));
	}

	/** The visible button of the type whose own label, or tag, matches. */
	private <T extends View> T button(Class<T> type, String title, int tag) {
		for (T button : visible(type)) {
			List<Label> labels = host.onFrameThread(() -> Player.visible(button, Label.class, new ArrayList<Label>()));
			// A BouncyButton is matched by its tag alone, and callers pass a null title. Any other
			// button must show exactly one label with the title. For example, button(Button.class,
			// "Go", -1) finds the console's Go button.
			if (button instanceof BouncyButton ? ((BouncyButton) button).tag == tag
					: labels.size() == 1 && labels.get(0).getText().toString().equals(title)) {
				return button;
			}
		}
		// Returns null when nothing matches, so idleUntil callers can poll until the button
		// appears.
		return null;
	}

	/** Whether a touch reaches the view: it and all its parents take touches and are fully shown. */
	private static boolean touchable(View view) {
		// Walks from the view up to the root: one node with interaction off, or one view still
		// fading (opacity below 1), is enough to block the touch.
		for (Node node = view; node != null; node = node.getParentNode()) {
			if (!node.isInteractionEnabled() || node instanceof View && ((View) node).getOpacity() < 1) {
				return false;
			}
		}
		return true;
	}

	/** Ten taps on the studio's logo on About, once it takes touches. */
	private void tapLogoTenTimes() {
		ImageView logo = null;
		for (ImageView image : visible(ImageView.class)) {
			// The logo is matched by its class's simple name; if several match, the last one found
			// is used.
			if (image.getClass().getSimpleName().equals("ClickableSprite")) {
				logo = image;
			}
		}
		// once About has moved in: a tap on moving content stops it instead
		ImageView sprite = logo;
		Point[] at = new Point[1];
		// The logo counts as settled only when it is touchable and its window position is equal on
		// two polls taken 0.2 s apart. at[0] carries the previous poll's position from one call of
		// the lambda to the next, and it is null on the first call. The wait gives up after 10.
		assertTrue(host.idleUntil(() -> {
			Point now = host.onFrameThread(() -> touchable(sprite) ? View.convertPoint(new Point(), sprite, null, null) : null);
			boolean still = now != null && at[0] != null && now.x == at[0].x && now.y == at[0].y;
			at[0] = now;
			host.idle(0.2);
			return still;
		}, 10));
		for (int i = 0; i < 10; i++) {
			Player.tap(host, logo);
		}
	}

	/** The prompt's Yes or No, once the prompt takes touches. */
	private BouncyButton answer(boolean yes) {
		// Waits first for the prompt to exist, then for it and all its parents to take touches.
		assertTrue(host.idleUntil(() -> !visible(StartOverConfirmView.class).isEmpty(), 10));
		StartOverConfirmView prompt = visible(StartOverConfirmView.class).get(0);
		assertTrue(host.idleUntilOnFrameThread(() -> touchable(prompt), 10));
		// Index 0 is taken as Yes and index 1 as No, in the order Player.visible finds the
		// prompt's buttons.
		return host.onFrameThread(() -> Player.visible(prompt, BouncyButton.class, new ArrayList<BouncyButton>())).get(yes ? 0 : 1);
	}

	private EditText field() {
		// The console's text field is an Android EditText next to the Director's view in the same
		// parent, not a node of the scene graph.
		ViewGroup parent = (ViewGroup) Director.getView().getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof EditText) {
				return (EditText) parent.getChildAt(i);
			}
		}
		return null;
	}

	/** Types the code as the soft keyboard does, into an emptied field, and taps Go; the console's answer. */
	private String run(String code) {
		EditText field = field();
		// The field is emptied first, so the committed text is the whole code; a preset left in
		// the field would otherwise be joined to it.
		field.setText("");
		// Commits the text through the field's input connection, the path a soft keyboard uses;
		// the new cursor position 1 puts the cursor after the text.
		field.onCreateInputConnection(new EditorInfo()).commitText(code, 1);
		Player.tap(host, button(Button.class, "Go", -1));
		String[] status = new String[1];
		// The console reports on a label ending in ": " and the code, for example "Done: tell" or
		// "Unknown cheat: zzz". If several labels match, the last one found is kept.
		assertTrue(host.idleUntilOnFrameThread(() -> {
			for (Label label : Player.visible(Director.getCurrentScene(), Label.class, new ArrayList<Label>())) {
				if (label.getText().toString().endsWith(": " + code)) {
					status[0] = label.getText().toString();
				}
			}
			return status[0] != null;
		}, 10));
		return status[0];
	}

	@Test
	public void cheatsEnabledOnTheSecondPromptWorkInTheConsole() throws Exception {
		host = Host.start();
		// The menu animates its buttons in and enables them at the end; a tap before that is ignored.
		assertTrue(host.idleUntil(() -> button(BouncyButton.class, null, INFO_BUTTON) != null, 60));
		assertTrue(host.idleUntil(() -> {
			Player.tap(host, button(BouncyButton.class, null, INFO_BUTTON));
			host.idle(0.5);
			return !visible(AboutMenu.class).isEmpty();
		}, 30));

		// The first "Enable Cheats?" is answered No; ten more taps ask again, and Yes enables the cheats.
		tapLogoTenTimes();
		Player.tap(host, answer(false));
		// After No, the stored flag must still be false; a second round of ten taps is needed
		// before the prompt asks again.
		assertFalse(Preferences.getSharedPreferences().getBoolean("cheatsEnabled"));
		tapLogoTenTimes();
		Player.tap(host, answer(true));
		assertTrue(Preferences.getSharedPreferences().getBoolean("cheatsEnabled"));

		// Back to the menu and into play; a touch at the top left opens the console.
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		GameScene scene = Player.play(host);
		Game game = Game.getGame();
		long now = SystemClock.uptimeMillis();
		// Down and up are sent at (40, 40) in the Director view's coordinates and share one down
		// time. Each is followed by a 0.1 s idle.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent touch = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, 40, 40, 0);
			Director.getView().dispatchTouchEvent(touch);
			touch.recycle();
			host.idle(0.1);
		}
		// Waits for both the scene change and the console's EditText; run needs the field.
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof CheatScene && field() != null, 10));

		// tell fills the input row with the secret word.
		assertEquals("Done: tell", run("tell"));
		assertTrue(host.idleUntilOnFrameThread(
				() -> scene.getBottomPanel().getGuessInputView().getText().equals(game.getCurrentRound().getSecretWord()), 10));

		// A preset row fills the field; 1up adds a life.
		int lives = game.getLives();
		Player.tap(host, button(Button.class, "1up", -1));
		// The preset row only fills the field. run still empties the field and types the code
		// itself.
		assertTrue(host.idleUntil(() -> field().getText().toString().equals("1up"), 10));
		assertEquals("Done: 1up", run("1up"));
		// Compares against the life count read before the preset tap.
		assertEquals(lives + 1, game.getLives());

		assertEquals("Unknown cheat: zzz", run("zzz"));

		// tdf:4 runs the scene four times as fast; Close returns to the game.
		assertEquals("Done: tdf:4", run("tdf:4"));
		Player.tap(host, button(Button.class, "Close", -1));
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() == scene, 10));

		// A wrong guess's animation, until the input takes letters again (4 s at tdf:1), takes a quarter of the
		// time in frames: the frame time summed by an action on the window, which the factor doesn't scale.
		float[] frameTime = new float[1];
		// Sums every dt it is given. Its duration is Float.MAX_VALUE, so its elapsed time stays
		// below its duration for the whole test. It is added to the key window, whose frame time
		// the scene's speed factor does not scale.
		Action clock = new Action() {
			public void update(float dt) {
				frameTime[0] += dt;
			}

			public float getDuration() {
				return Float.MAX_VALUE;
			}

			public float getElapsed() {
				return frameTime[0];
			}
		};
		host.onFrameThread(() -> {
			// Added on the frame thread, where the window's actions are updated.
			Director.getKeyWindow().addAction(clock);
			return null;
		});
		assertTrue(host.idleUntil(game::getTimerRunning, 30));
		// Types a wrong guess only once the timer is running, which is when the input takes
		// letters.
		RoundPlayer.fill(host, scene, RoundPlayer.guess(game.getCurrentRound(), false, new ArrayList<String>()));
		float submitted = host.onFrameThread(() -> frameTime[0]);
		Player.tap(host, scene.getBottomPanel().getSubmitButton());
		// The timer stops when the guess is judged and starts again once the input takes letters.
		assertTrue(host.idleUntil(() -> !game.getTimerRunning(), 10));
		assertTrue(host.idleUntil(game::getTimerRunning, 30));
		// The 4 s animation at tdf:1, run at tdf:4, takes 4 / 4 = 1 s of unscaled frame time; 0.5
		// s either way is allowed.
		assertEquals(1, host.onFrameThread(() -> frameTime[0]) - submitted, 0.5);
	}
}
