// Stand-in for a person at the device: starts the game (Host.start) and plays it by the commands read
// from stdin, one a line: tap X Y, drag X1 Y1 X2 Y2 (screen pixels), key back|menu|enter, type TEXT, wait SECONDS,
// pause, resume, dump (the current scene's visible views as text, since the GL stand-in draws nothing), quit.
// The end of stdin quits. The app's files are kept between starts in target/device-files, as a device keeps
// them. Run by Main; not a test (surefire's default includes never pick it up).
// -Dstart.log=true (or START_LOG=1) sends the app's log to stdout; -Dstart.files=DIR keeps the files in DIR.
package com.welronix.host;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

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
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final File KEPT_FILES = new File(System.getProperty("start.files", "target/device-files"));
	private Host host;
	private boolean paused;

	@Test
	public void play() throws Exception {
		if (Boolean.getBoolean("start.log") || System.getenv("START_LOG") != null)
			ShadowLog.stream = System.out;
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		copy(KEPT_FILES, files);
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
			boolean finished = host.activity.isFinishing();
			String line = finished ? null : lines.poll();
			if (finished || line != null && !run(line.trim())) {
				// the game finished its activity (e.g. quit from the menu), or the person leaves it: the system
				// stops and destroys it (the app then ends the process), and the device keeps the app's files
				if (finished)
					System.out.println("finished");
				if (!paused)
					host.pause();
				copy(files, KEPT_FILES);
				host.controller.destroy();
				return;
			}
			if (line == null) {
				host.idle(0.02);
			}
		}
	}

	/** Runs one command; false for quit. */
	private boolean run(String line) {
		String[] words = line.split("\\s+");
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
					nextFrame();
					return true;
				case "drag":
					float x1 = num(words, 1), y1 = num(words, 2), x2 = num(words, 3), y2 = num(words, 4);
					touch(MotionEvent.ACTION_DOWN, x1, y1);
					for (int i = 1; i <= 5; i++) {
						host.idle(0.03);
						touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
					}
					touch(MotionEvent.ACTION_UP, x2, y2);
					nextFrame();
					return true;
				case "type":
					// as the soft keyboard does: through the focused text field's input connection
					input().commitText(line.substring(line.indexOf(' ') + 1), 1);
					return true;
				case "key":
					if ("enter".equals(words[1])) {
						// the soft keyboard's action key (Go, Done ...)
						EditorInfo info = new EditorInfo();
						input(info).performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
						return true;
					}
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
					if (!paused)
						host.pause();
					paused = true;
					return true;
				case "resume":
					if (paused)
						host.resume();
					paused = false;
					return true;
				case "dump":
					if (paused) {
						System.out.println("paused: no frames run");
						return true;
					}
					System.out.print(host.<String>onFrameThread(Start::dump));
					System.out.flush();
					return true;
			}
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException | NullPointerException e) {
		}
		System.out.println("? tap X Y | drag X1 Y1 X2 Y2 | key back|menu|enter | type TEXT | wait SECONDS | pause | resume"
				+ " | dump | quit   (type and key enter need a focused text field)");
		return true;
	}

	/** The focused text field's input connection, as the soft keyboard gets it (null if none has the focus). */
	private InputConnection input(EditorInfo info) {
		android.view.View focused = host.activity.getWindow().getDecorView().findFocus();
		return focused != null && focused.onCheckIsTextEditor() ? focused.onCreateInputConnection(info) : null;
	}

	private InputConnection input() {
		return input(new EditorInfo());
	}

	/** Lets the frame that handles the last touch, and one more, pass: a finger can't lift and touch in one frame. */
	private void nextFrame() {
		long frame = Director.getFrameCount();
		host.idleUntil(() -> Director.getFrameCount() >= frame + 2, 1);
	}

	/** Replaces the files in folder to with those in from (none if from is missing). */
	private static void copy(File from, File to) throws IOException {
		if (to.exists()) {
			try (Stream<Path> old = Files.walk(to.toPath())) {
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		if (!from.exists())
			return;
		try (Stream<Path> paths = Files.walk(from.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator)
				Files.copy(path, to.toPath().resolve(from.toPath().relativize(path)));
		}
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
		// through the window, as a finger touches: the GL view, or an Android view shown over it (a text field)
		host.activity.getWindow().getDecorView().dispatchTouchEvent(event);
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
