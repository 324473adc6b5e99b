// Stand-in for a person at the device: starts the game (Host.start) and plays it by the commands read
// from stdin, one a line: tap X Y, drag X1 Y1 X2 Y2 (screen pixels), key back|menu, wait SECONDS, pause,
// resume, dump (the current scene's visible views as text, since the GL stand-in draws nothing), quit.
// The end of stdin quits. Run by Main; not a test (surefire's default includes never pick it up).
// -Dstart.log=true (or START_LOG=1) sends the app's log to stdout.
package com.welronix.host;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.particles.ParticleSystem2D;
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;
import com.welronix.util.Rect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private Host host;
	private boolean paused;

	@Test
	public void play() throws Exception {
		if (Boolean.getBoolean("start.log") || System.getenv("START_LOG") != null)
			ShadowLog.stream = System.out;
		host = Host.start();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			} catch (Exception e) {
				System.out.println("stdin: " + e);
			}
			lines.add("quit");
		}, "stdin");
		reader.setDaemon(true);
		reader.start();
		// the test thread is Android's main thread: it runs the commands and keeps the main looper turning
		while (true) {
			if (host.activity.isFinishing()) {
				// the game finished its activity (e.g. quit from the menu): the system stops and destroys it
				System.out.println("finished");
				if (!paused)
					host.controller.pause();
				host.controller.stop().destroy();
				return;
			}
			String line = lines.poll();
			if (line == null) {
				host.idle(0.02);
			} else if (!run(line.trim().split("\\s+"))) {
				return;
			}
		}
	}

	/** Runs one command; false for quit. */
	private boolean run(String[] words) {
		try {
			switch (words[0]) {
				case "":
					return true;
				case "quit":
					return false;
				case "tap":
					touch(MotionEvent.ACTION_DOWN, num(words, 1), num(words, 2));
					host.idle(0.05);
					touch(MotionEvent.ACTION_UP, num(words, 1), num(words, 2));
					return true;
				case "drag":
					float x1 = num(words, 1), y1 = num(words, 2), x2 = num(words, 3), y2 = num(words, 4);
					touch(MotionEvent.ACTION_DOWN, x1, y1);
					for (int i = 1; i <= 5; i++) {
						host.idle(0.03);
						touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
					}
					touch(MotionEvent.ACTION_UP, x2, y2);
					return true;
				case "key":
					int code = "back".equals(words[1]) ? KeyEvent.KEYCODE_BACK
							: "menu".equals(words[1]) ? KeyEvent.KEYCODE_MENU : -1;
					if (code < 0)
						break;
					key(KeyEvent.ACTION_DOWN, code);
					key(KeyEvent.ACTION_UP, code);
					return true;
				case "wait":
					host.idle(num(words, 1));
					return true;
				case "pause":
					if (paused)
						return true;
					paused = true;
					// as a device does: the activity pauses, then its window loses focus
					host.controller.pause();
					host.controller.windowFocusChanged(false);
					Director.getView().onWindowFocusChanged(false);
					return true;
				case "resume":
					if (!paused)
						return true;
					paused = false;
					host.controller.resume();
					host.controller.windowFocusChanged(true);
					Director.getView().onWindowFocusChanged(true);
					return true;
				case "dump":
					System.out.print(host.<String>onFrameThread(Start::dump));
					System.out.flush();
					return true;
			}
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
		}
		System.out.println("? tap X Y | drag X1 Y1 X2 Y2 | key back|menu | wait SECONDS | pause | resume | dump | quit");
		return true;
	}

	private static float num(String[] words, int i) {
		return Float.parseFloat(words[i]);
	}

	private static long downTime;

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
		Director.getView().dispatchTouchEvent(event);
		event.recycle();
	}

	private void key(int action, int code) {
		long now = SystemClock.uptimeMillis();
		Director.getView().dispatchKeyEvent(new KeyEvent(now, now, action, code, 0));
	}

	/** The current scene and its visible views, one a line, indented by depth (read on the frame thread). */
	private static String dump() {
		Scene scene = Director.getCurrentScene();
		StringBuilder out = new StringBuilder("scene " + (scene == null ? "none" : scene.getClass().getSimpleName()) + "\n");
		if (scene != null)
			dump(scene, 0, false, out);
		return out.toString();
	}

	private static void dump(View view, int depth, boolean off, StringBuilder out) {
		if (!view.isVisibleOnScreen() || view.getOpacity() <= 0)
			return;
		off |= !view.isInteractionEnabled();
		Rect rect = View.convertRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, Director.getKeyWindow(),
				null);
		for (int i = 0; i < depth; i++)
			out.append("  ");
		out.append(String.format(Locale.ROOT, "%s %d,%d %dx%d", view.getClass().getSimpleName(), Math.round(rect.x),
				Math.round(rect.y), Math.round(rect.width), Math.round(rect.height)));
		if (view instanceof Label)
			out.append(" \"").append(((Label) view).getText().toString().replace("\n", "\\n")).append('"');
		else if (view instanceof ImageView && ((ImageView) view).getImage() != null)
			out.append(" image=").append(((ImageView) view).getImage().getImageName());
		else if (view instanceof AtlasSprite)
			out.append(" sprite=").append(((AtlasSprite) view).getSpriteName());
		if (view instanceof AbstractButton && (((AbstractButton<?>) view).getState() & 3) == 3)
			out.append(" disabled");
		else if (off && !(view instanceof Label || view instanceof ImageView || view instanceof AtlasSprite))
			out.append(" off"); // takes no touches (pictures and text seldom do, so they are not marked)
		if (view instanceof ParticleSystem2D) {
			// the particles themselves, one a line, would drown the rest
			out.append(" particles=").append(leaves(view)).append('\n');
			return;
		}
		out.append('\n');
		for (View child : view.getSubviews())
			dump(child, depth + 1, off, out);
	}

	private static int leaves(View view) {
		int n = 0;
		for (View child : view.getSubviews())
			n += child.getSubviews().isEmpty() ? 1 : leaves(child);
		return n;
	}
}
