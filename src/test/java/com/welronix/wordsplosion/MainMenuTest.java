/*
 * Walks the main menu from a fresh start. It opens Info, scrolls the About text and follows its
 * "more" link, then goes back. It opens Help and one tutorial item, closes the item and leaves,
 * then answers the Back key's quit prompt first No and then Yes. Buttons are found and tapped by
 * image name through MenuHands. Before each tap the test waits until MenuHands.ready holds for the
 * next button. Each step starts from the screen the previous one left.
 */
package com.welronix.wordsplosion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welronix.host.Host;
import com.welronix.sauron.concreteads.InternalWebViewActivity;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Point;
import com.welronix.wordsplosion.menu.AboutMenu;
import com.welronix.wordsplosion.menu.StartOverConfirmView;
import com.welronix.wordsplosion.scene.GameScene;
import com.welronix.wordsplosion.scene.TutorialScene;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main menu's Info screen, help and quit, one after another from a fresh start. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/** Drags a finger up the view, from its lower edge by the distance, and lets go. */
	private static void dragUp(Host host, View view, float distance) {
		// The start point is a sixth of the way across and 20 above the view's lower edge. It is
		// converted with a null target to the key window's coordinates, and the window's position
		// is then added to get coordinates for the Director view.
		Point from = host.onFrameThread(() -> View.convertPoint(new Point(view.getWidth() / 6, view.getHeight() - 20), view, null, null));
		Point window = Director.getWindowPosition(Director.getKeyWindow());
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 6; i++) {
			// Seven events: down at step 0, moves at steps 1 to 5, and up at step 6. Each move
			// goes a fifth of the distance, so with a distance of 500 y drops by 100 per step.
			// Math.min(i, 5) puts the up at the same place as the last move.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float y = from.y - distance * Math.min(i, 5) / 5;
			MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, from.x + window.x, y + window.y, 0);
			Director.getView().dispatchTouchEvent(event);
			event.recycle();
			// A 0.03 s idle after each event spreads the drag over several frames.
			host.idle(0.03);
		}
	}

	private static <T extends View> List<T> shown(Class<T> type) {
		// Does not switch to the frame thread itself; the test calls it inside host.onFrameThread.
		return Player.visible(Director.getCurrentScene(), type, new ArrayList<T>());
	}

	@Test
	public void infoHelpAndQuitFromTheMainMenu() throws Exception {
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		GameScene scene = (GameScene) Director.getCurrentScene();

		// Info: the About text slides in, in a scroll view, with the version line first.
		MenuHands.tap(host, "btn_info_normal.ctx");
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_back_normal.ctx") && shown(AboutMenu.class).size() == 1, 30));
		ScrollView scroll = host.onFrameThread(() -> Player.visible(shown(AboutMenu.class).get(0), ScrollView.class, new ArrayList<ScrollView>()).get(0));
		View content = scroll.getContentView();
		// Built from the package's versionName, then the build dictionary's buildversion, then the
		// buildLetter from buildflags.
		String version = "Version " + host.activity.getPackageManager().getPackageInfo(host.activity.getPackageName(), 0).versionName + " "
				+ Layout.getBuild().getString("buildversion") + Layout.getBuild().getDictionary("buildflags").getString("buildLetter");
		assertEquals(version, host.onFrameThread(() -> MenuHands.texts(content)).get(0));

		// A long drag up scrolls to the end of the text and no farther: it springs back to the last line.
		// (While text is measured with no height the text fits, and the end is the start.)
		float end = Math.max(0, content.getHeight() - scroll.getHeight());
		dragUp(host, scroll, end + 300);
		// Scrolling moves the content up, so the end shows as a y of -end.
		assertTrue(host.idleUntilOnFrameThread(() -> content.getY() == -end, 10));
		host.idle(0.3);
		// Still at -end after 0.3 s more, so the spring back has come to rest exactly at the last
		// line.
		assertEquals(-end, content.getY(), 0);

		// "more" opens the acknowledgments page in the in-app browser.
		View more = host.onFrameThread(() -> {
			for (Label label : Player.visible(content, Label.class, new ArrayList<Label>())) {
				if ("more".contentEquals(label.getText())) {
					// The label's superview is returned as the view to tap.
					return label.getSuperview();
				}
			}
			return null;
		});
		Player.tap(host, more);
		// The tap must have started an activity, which the shadow records.
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(InternalWebViewActivity.class.getName(), started.getComponent().getClassName());
		InternalWebViewActivity browser = Robolectric.buildActivity(InternalWebViewActivity.class, started).setup().get();
		// The WebView is the first child of the first child of the activity's content view.
		WebView page = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("file:///android_asset/acknowledgments.html", shadowOf(page).getLastLoadedUrl());
		try (InputStream in = host.activity.getAssets().open("acknowledgments.html"); Scanner text = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole asset as one string.
			assertTrue(text.useDelimiter("\\A").next().contains("Acknowledgments"));
		}
		browser.finish();

		// Back leaves Info for the menu.
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_info_normal.ctx") && shown(AboutMenu.class).isEmpty(), 30));
		assertEquals(GameScene.SCREEN_MENU, scene.getCurrentScreen());

		// Help pushes the tutorial; an item's button opens its panel and marks it read, its close button closes it.
		assertFalse(Preferences.getSharedPreferences().getBoolean("tutorial0Seen"));
		MenuHands.tap(host, "btn_help_normal.ctx");
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof TutorialScene, 30));
		MenuHands.tap(host, "btn_helpitem0_normal.ctx");
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_close_normal.ctx"), 30));
		assertTrue(host.onFrameThread(() -> {
			for (ImageView image : shown(ImageView.class)) {
				if (image.getImage() != null && "help_panel_0.ctx".equals(image.getImage().getImageName())) {
					return true;
				}
			}
			return false;
		}));
		// The next item's button is hidden while the panel is open.
		assertFalse(host.onFrameThread(() -> MenuHands.shows("btn_helpitem1_normal.ctx")));
		// Opening the panel set the stored flag.
		assertTrue(Preferences.getSharedPreferences().getBoolean("tutorial0Seen"));
		MenuHands.tap(host, "btn_close_normal.ctx");
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_helpitem1_normal.ctx") && !MenuHands.shows("btn_close_normal.ctx"), 30));
		// Done leaves the tutorial for the menu it came from.
		MenuHands.tap(host, "btn_done_normal.ctx");
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() == scene, 30));
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_help_normal.ctx") && MenuHands.ready("btn_play_normal.ctx"), 30));

		// Back on the menu asks "Quit Game?"; No keeps the menu and the game running.
		StartOverConfirmView prompt = scene.getStartOverConfirmView();
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_no_normal.ctx"), 30));
		assertTrue(host.onFrameThread(() -> MenuHands.texts(prompt)).contains("Quit Game?"));
		// Play is hidden while the prompt is up.
		assertFalse(host.onFrameThread(() -> MenuHands.shows("btn_play_normal.ctx")));
		MenuHands.tap(host, "btn_no_normal.ctx");
		assertTrue(host.idleUntilOnFrameThread(() -> MenuHands.ready("btn_play_normal.ctx") && !MenuHands.shows("btn_no_normal.ctx"), 30));
		assertFalse(host.activity.isFinishing());
		// No leaves the activity running and the same scene current.
		assertSame(scene, Director.getCurrentScene());

		// Yes ends the activity.
		MenuHands.key(host, KeyEvent.KEYCODE_BACK);
		MenuHands.tap(host, "btn_yes_normal.ctx");
		// Finishing is asynchronous, so it is polled for up to 30.
		assertTrue(host.idleUntil(() -> host.activity.isFinishing(), 30));
	}
}
