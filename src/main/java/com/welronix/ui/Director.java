/*
 * Static hub for rendering and threading, used through class methods; the instance exists only to
 * act as the GLView renderer. Other threads reach the frame thread through three lock-guarded
 * lists: renderer work, timed main-thread work and input events. Each frame snapshots a list under
 * its lock and runs the snapshot outside it, so work queued meanwhile waits a frame. Screen
 * geometry lives in shared Size and Point objects that are set at creation, updated by
 * surfaceChanged and read by drawing, touch offsets and screenshots. Screenshots taken from other
 * threads are handed over through screenshotLock.
 */
package com.welronix.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.event.Event;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.Scene;
import com.welronix.util.Log;
import com.welronix.util.Point;
import com.welronix.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * The single director: owns the GL view, the key Window, the screen sizes and the frame loop.
 * <p>
 * Start-up (on the UI thread, from the activity's onCreate): {@link #createDirector()} creates the
 * GL view and installs it as the content view, picks the layout size through
 * ConcreteApplication.getLayoutSize (so nominalScreenSize is known before any scene class loads)
 * and creates the key window; then the first scene is pushed ({@link #pushScene(Scene)}) and
 * {@link #start()} starts the frame thread.
 * <p>
 * Threads: one frame thread ("Director") does everything per frame: it waits until the GL view
 * has focus, a surface and the right orientation (GLView.validateContext), then calls
 * GLView.render(), which calls back {@link #render(GLView)}: the renderer-thread queue (GL work),
 * the due main-thread runnables, the queued input events (dispatched to the key window), the tree
 * walk (actions and update(dt)) of the key window and the overlay views, drawing, swapBuffers. So
 * the "main thread" of runOnMainThread and the renderer thread are the same thread. Frames are
 * capped at setMaxFrameRate (60 by default); stop() pauses the loop after the current frame and
 * start() resumes it. getFrameCount() counts finished frames.
 */
public class Director implements GLView.Renderer {
	/**
	 * Told on the renderer thread when the GL context was lost, so GL objects can be made again.
	 */
	public interface ContextLostListener {
		public void contextLost();
	}

	/** The size in pixels of the key window: the screen area the game draws into. */
	public static Size screenSize = new Size();
	/** The size the layout is designed for (chosen by ConcreteApplication.getLayoutSize). */
	public static Size nominalScreenSize = new Size();
	/** The size of the GL surface; the key window is centred in it. */
	static Size surfaceSize = new Size();
	/**
	 * The display size as measured at creation; isLandscape and getDisplaySize read it.
	 */
	private static final Size displaySize = new Size();
	/**
	 * Filled by getLayoutSize together with nominalScreenSize, or set to the screen size.
	 */
	private static final Size defaultLayoutSize = new Size();
	/**
	 * Top-left corner of the key window inside the surface, set by surfaceChanged; drawing, touch
	 * offsets and screenshots use it.
	 */
	private static final Point windowPosition = new Point();

	/**
	 * Upper bound for dt: after a 2-second stall, the next frame advances the game by only 0.25 s.
	 */
	private static final float MAX_FRAME_TIME = 0.25f;
	private static final float SCREEN_MULTIPLIER = 1;

	private static Director director;
	private static GLView glView;
	private static Window keyWindow;
	/**
	 * Copy-on-write, so the frame thread can iterate while other threads add or remove views
	 * without locking.
	 */
	private static final List<View> overlayViews = new CopyOnWriteArrayList<View>();
	private static final List<ContextLostListener> contextLostListeners = new CopyOnWriteArrayList<ContextLostListener>();

	/**
	 * Each queue is guarded by synchronizing on the queue itself.
	 */
	private static final ArrayList<Runnable> rendererQueue = new ArrayList<Runnable>();
	private static final ArrayList<TimedRunnable> mainQueue = new ArrayList<TimedRunnable>();
	private static final ArrayList<Event> eventQueue = new ArrayList<Event>();
	private static ExecutorService backgroundExecutor;
	private static Handler uiHandler;

	/**
	 * Guards running and frameThread; frameLoop waits on it while stopped.
	 */
	private static final Object runLock = new Object();
	private static Thread frameThread;
	private static boolean running;
	/**
	 * Written by the frame thread and read by isRendererThread from any thread.
	 */
	private static volatile Thread rendererThread;
	/**
	 * Volatile: it may be set from any thread and is read by the frame loop every frame.
	 */
	private static volatile float maxFrameRate = 60;
	private static volatile float apparentFrameRate = 60;
	private static volatile long frameCount;
	/**
	 * 0 means there is no previous frame, so the next frame gets dt = 0; start resets it.
	 */
	private static long lastFrameTime;

	private static Label fpsLabel;
	/**
	 * Game time since the label text last changed.
	 */
	private static float fpsLabelTime;

	private static final Object screenshotLock = new Object();
	/**
	 * Set by a thread other than the frame thread in createScreenshot, and cleared by render once
	 * screenshot holds the captured bitmap.
	 */
	private static boolean screenshotRequested;
	private static Bitmap screenshot;

	private static class TimedRunnable {
		final Runnable runnable;
		final long due;

		TimedRunnable(Runnable runnable, long due) {
			this.runnable = runnable;
			this.due = due;
		}
	}

	private Director() {
	}

	/**
	 * Creates the director, the GL view (installed as the activity's content view) and the key
	 * window, and picks the screen and layout sizes. Call once, on the UI thread, from the
	 * activity's onCreate.
	 */
	public static void createDirector() {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		director = new Director();
		uiHandler = new Handler(Looper.getMainLooper());
		// ES 2.0 when the application supports it, else ES 1.1; Texture2D reads it when it loads
		GLBridge.setOpenGLVersion(app.getSupportedGLVersion().contains(ConcreteApplication.GLAPIVersion.OpenGLES20) ? 20
				: 11);
		glView = GLView.createAndInstallView(0, 0);
		glView.setRenderer(director);
		glView.setConfigChooser(new ConfigChooser());
		Size size = glView.getScreenSize();
		displaySize.set(size);
		screenSize.set(size);
		surfaceSize.set(size);
		// When getLayoutSize returns false, both layout sizes fall back to the screen size.
		if (!app.getLayoutSize(screenSize, nominalScreenSize, defaultLayoutSize)) {
			nominalScreenSize.set(screenSize);
			defaultLayoutSize.set(screenSize);
		}
		Log.tagI("Director", "screen %s, layout %s", screenSize, nominalScreenSize);
		keyWindow = new Window();
		keyWindow.alignToDirector();
	}

	public static Director getDirector() {
		return director;
	}

	/** The Android view the game draws into. */
	public static android.view.View getView() {
		return glView;
	}

	public static Window getKeyWindow() {
		return keyWindow;
	}

	public static Scene getCurrentScene() {
		// Null before createDirector has run.
		return keyWindow == null ? null : keyWindow.getCurrentScene();
	}

	public static void pushScene(Scene scene) {
		keyWindow.pushScene(scene);
	}

	public static void setSceneStack(List<Scene> scenes) {
		keyWindow.setSceneStack(scenes);
	}

	/** A view drawn (and updated) above the key window; it gets no input. */
	public static void addOverlayView(View view) {
		// Adding a view that is already present does nothing, so a view is never drawn twice in
		// one frame.
		if (!overlayViews.contains(view)) {
			overlayViews.add(view);
		}
	}

	public static void removeOverlayView(View view) {
		overlayViews.remove(view);
	}

	// ------------------------------------------------------------------ frame loop

	/** Starts the frame thread, or resumes it after stop(). */
	public static void start() {
		synchronized (runLock) {
			running = true;
			// the time spent stopped is not game time
			lastFrameTime = 0;
			// The thread is created only once; later calls just set running and wake it.
			if (frameThread == null) {
				frameThread = new Thread(new Runnable() {
					public void run() {
						frameLoop();
					}
				}, "Director");
				// A daemon thread, so it does not keep the JVM alive.
				frameThread.setDaemon(true);
				frameThread.start();
			}
			runLock.notifyAll();
		}
	}

	/** Pauses the frame loop after the current frame; nothing is updated or drawn until start(). */
	public static void stop() {
		synchronized (runLock) {
			// Takes effect at the top of the next loop pass; a frame already under way completes.
			running = false;
		}
	}

	/** Caps the frame rate (frames per second). */
	public static void setMaxFrameRate(float framesPerSecond) {
		maxFrameRate = framesPerSecond;
	}

	/** The measured frame rate (frames per second). */
	public static float getApparentFrameRate() {
		return apparentFrameRate;
	}

	/** The number of frames drawn since start-up. */
	public static long getFrameCount() {
		return frameCount;
	}

	private static void frameLoop() {
		// The loop thread becomes the renderer thread, so isRendererThread is true inside frames.
		rendererThread = Thread.currentThread();
		while (true) {
			synchronized (runLock) {
				// A loop rather than a single wait, because wakeups may be spurious; interrupts
				// are ignored.
				while (!running) {
					try {
						runLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			long start = System.nanoTime();
			// No frame is drawn until the view has a usable context, which is polled every 50 ms.
			if (glView.validateContext()) {
				glView.render();
			} else {
				// the context may not be recreated yet
				sleepNanos(50000000L);
				continue;
			}
			// Sleeps for the rest of the frame budget. At 60 fps the budget is about 16.7 ms, so a
			// 5 ms frame sleeps about 11.7 ms, and a frame over budget does not sleep at all.
			sleepNanos(start + (long) (1e9f / maxFrameRate) - System.nanoTime());
		}
	}

	private static void sleepNanos(long nanos) {
		if (nanos > 0) {
			try {
				// Thread.sleep takes milliseconds plus the leftover nanoseconds.
				Thread.sleep(nanos / 1000000L, (int) (nanos % 1000000L));
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame, on the frame thread (called through GLView.render).
	 */
	public void render(GLView caller) {
		long now = System.nanoTime();
		// Seconds since the last frame: 20 ms gives 0.02, and the first frame after start gets dt
		// = 0.
		float dt = lastFrameTime == 0 ? 0 : Math.min(MAX_FRAME_TIME, (now - lastFrameTime) / 1e9f);
		lastFrameTime = now;
		if (dt > 0) {
			// An exponential average with weight 0.1 on the newest frame: 60 * 0.9 + 0.1 / 0.02 =
			// 59.
			apparentFrameRate = apparentFrameRate * 0.9f + 0.1f / dt;
		}

		Size size = caller.getScreenSize();
		// Size changes are detected by comparing against the last known surface size every frame.
		if (size.width != surfaceSize.width || size.height != surfaceSize.height) {
			surfaceChanged(caller, (int) size.width, (int) size.height);
		}

		// The game's state changes only while holding the application's update state, so the
		// pause, resume and activity-result callbacks never run in the middle of a frame's update.
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		app.beginUpdatingState();
		try {
			runRendererQueue();
			runMainQueue(now);
			dispatchEvents();

			Window window = keyWindow;
			if (window != null) {
				((View) window).updateTree(dt);
			}
			for (View view : overlayViews)
				view.updateTree(dt);
			updateFPSLabel(dt);
		} finally {
			app.endUpdatingState();
		}

		// Drawing runs after endUpdatingState, outside the update state.
		drawFrame();
		synchronized (screenshotLock) {
			// The capture reads the back buffer, so it must happen before swapBuffers.
			if (screenshotRequested) {
				screenshotRequested = false;
				screenshot = readPixels();
				screenshotLock.notifyAll();
			}
		}
		caller.swapBuffers();
		// Only the frame thread increments it; volatile makes the count visible to readers on
		// other threads.
		frameCount++;
	}

	/** Draws the key window and the overlay views into the back buffer. */
	private static void drawFrame() {
		GLBridge gl = GLBridge.gl;
		OpenGLState.resetFrameState((int) windowPosition.x, (int) windowPosition.y, (int) screenSize.width,
				(int) screenSize.height);
		View.resetClipping();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Pixel units with the origin at the top-left and y growing downwards; depth runs from
		// -1000 to 1000.
		gl.glOrthof(0, screenSize.width, screenSize.height, 0, -1000, 1000);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		Window window = keyWindow;
		if (window != null) {
			window.render();
		}
		for (View view : overlayViews)
			view.render();
	}

	private static void runRendererQueue() {
		Runnable[] work;
		synchronized (rendererQueue) {
			if (rendererQueue.isEmpty()) {
				return;
			}
			// Snapshot and clear under the lock, then run outside it, so a runnable can queue more
			// work without deadlocking; that work runs next frame.
			work = rendererQueue.toArray(new Runnable[rendererQueue.size()]);
			rendererQueue.clear();
		}
		for (Runnable runnable : work)
			runnable.run();
	}

	/** Runs the runnables that are due, in the order queued; ones queued meanwhile wait a frame. */
	private static void runMainQueue(long now) {
		ArrayList<Runnable> due = null;
		synchronized (mainQueue) {
			for (int i = 0; i < mainQueue.size(); i++) {
				TimedRunnable timed = mainQueue.get(i);
				// now is the time the frame started, so a runnable queued during this frame with
				// no delay is not due until the next one.
				if (timed.due <= now) {
					if (due == null) {
						due = new ArrayList<Runnable>();
					}
					due.add(timed.runnable);
					// i-- keeps the index on the element that slid into the removed slot.
					mainQueue.remove(i--);
				}
			}
		}
		if (due != null) {
			for (Runnable runnable : due)
				runnable.run();
		}
	}

	private static void dispatchEvents() {
		Event[] events;
		synchronized (eventQueue) {
			if (eventQueue.isEmpty()) {
				return;
			}
			events = eventQueue.toArray(new Event[eventQueue.size()]);
			eventQueue.clear();
		}
		for (Event event : events) {
			Window window = keyWindow;
			if (window != null) {
				event.dispatch(window);
			}
		}
	}

	/** Queues an input event (from any thread); it reaches the key window on the next frame. */
	public void queueEvent(Event event) {
		synchronized (eventQueue) {
			eventQueue.add(event);
		}
	}

	/** Sends every live touch a CANCEL, queued behind the events already waiting. */
	public static void cancelAllTouches() {
		TouchEvent event = TouchEvent.cancelAllTouches();
		// Null means there was nothing to cancel, so nothing is queued.
		if (event != null) {
			synchronized (eventQueue) {
				eventQueue.add(event);
			}
		}
	}

	// ------------------------------------------------------------------ threads

	/** Runs the runnable on the frame thread at the start of a later frame. */
	public static void runOnMainThread(Runnable runnable) {
		runOnMainThread(runnable, 0);
	}

	/** Runs the runnable on the frame thread once the delay (seconds) has passed. */
	public static void runOnMainThread(Runnable runnable, float delay) {
		// Seconds become nanoseconds: a delay of 0.5 is due 500,000,000 ns from now.
		long due = System.nanoTime() + (long) (delay * 1e9f);
		synchronized (mainQueue) {
			mainQueue.add(new TimedRunnable(runnable, due));
		}
	}

	/** Runs GL work on the renderer thread (the frame thread) at the start of the next frame. */
	public static void runOnRendererThread(Runnable runnable) {
		synchronized (rendererQueue) {
			rendererQueue.add(runnable);
		}
	}

	public static boolean isRendererThread() {
		return Thread.currentThread() == rendererThread;
	}

	/**
	 * Posts the runnable to the Android UI thread.
	 * 
	 * @param waitUntilDone
	 *            block until it has run (it runs at once when called on the UI thread)
	 */
	public static void runOnUiThread(final Runnable runnable, boolean waitUntilDone) {
		if (!waitUntilDone) {
			uiHandler().post(runnable);
		} else if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			final CountDownLatch done = new CountDownLatch(1);
			uiHandler().post(new Runnable() {
				public void run() {
					try {
						runnable.run();
					} finally {
						// Counted down in finally, so the caller is released even if the runnable
						// throws.
						done.countDown();
					}
				}
			});
			try {
				done.await();
			} catch (InterruptedException e) {
			}
		}
	}

	/** Posts the runnable to the Android UI thread after the delay (seconds). */
	public static void runOnUiThread(Runnable runnable, float delay) {
		// Seconds become milliseconds: 1.5 gives 1500.
		uiHandler().postDelayed(runnable, (long) (delay * 1000));
	}

	private static Handler uiHandler() {
		// Created on demand, so posting works even before createDirector.
		if (uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}
		return uiHandler;
	}

	/** Runs the runnable on a worker thread (I/O, downloads). */
	public static synchronized void runOnBackgroundThread(Runnable runnable) {
		// The method is synchronized, so only one pool is ever created; a cached pool adds threads
		// as needed and reuses idle ones.
		if (backgroundExecutor == null) {
			backgroundExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
				private int count;

				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "Director background " + (++count));
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		backgroundExecutor.execute(runnable);
	}

	// ------------------------------------------------------------------ screen

	/** The size of the display in pixels. */
	public static Size getDisplaySize() {
		// Returns a copy, so callers cannot change the shared size.
		return new Size(displaySize);
	}

	/** The top-left corner of a window within the GL surface. */
	public static Point getWindowPosition(Window window) {
		return new Point(windowPosition);
	}

	/** Added to view-relative touch positions to make them key-window coordinates. */
	public static float touchOffsetX() {
		// With the window at x = 60, a touch at view x = 100 is at window x = 40.
		return -windowPosition.x;
	}

	public static float touchOffsetY() {
		return -windowPosition.y;
	}

	/** Screen pixels per layout unit; windows are drawn unscaled, so a layout unit is one pixel. */
	public static float getScreenMultiplier() {
		return SCREEN_MULTIPLIER;
	}

	/** True when the activity asks for a landscape orientation (else the display's shape decides). */
	public static boolean isLandscape() {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		// Without an application object, the orientation counts as unspecified, so the display's
		// shape decides.
		switch (app == null ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : app.getRequestedOrientation()) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
				return true;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
				return false;
			default:
				// For example, a 1920 by 1080 display is landscape.
				return displaySize.width > displaySize.height;
		}
	}

	/** Barnes &amp; Noble Nook devices. */
	public static boolean isNookDevice() {
		// Matches the manufacturer case-insensitively, or the upper-cased prefix of the model.
		return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER) || "BN LLC".equalsIgnoreCase(Build.MANUFACTURER)
				|| (Build.MODEL != null && Build.MODEL.toUpperCase().startsWith("NOOK"));
	}

	// ------------------------------------------------------------------ FPS label and screenshots

	/** Shows or hides the frame rate in the top-left corner of the key window. */
	public static void setShowFPS(boolean show) {
		// Showing again keeps the existing label; hiding drops it.
		if (show && fpsLabel == null) {
			Label label = new Label();
			label.setText("--");
			label.sizeToFit();
			label.setPosition(4, 4);
			fpsLabel = label;
		} else if (!show) {
			fpsLabel = null;
		}
		// The key window's render list is marked dirty, so the change appears on the next draw.
		if (keyWindow != null) {
			((View) keyWindow).renderListDirty = true;
		}
	}

	/** The frame-rate label while it is shown, else null. */
	public static Label getFPSLabel() {
		return fpsLabel;
	}

	private static void updateFPSLabel(float dt) {
		Label label = fpsLabel;
		if (label != null) {
			fpsLabelTime += dt;
			// Refreshed after about one second of summed dt. That is game time, which runs slower
			// than real time whenever MAX_FRAME_TIME caps a frame.
			if (fpsLabelTime >= 1) {
				fpsLabelTime = 0;
				// One decimal place, for example 59.4.
				label.setText(String.format("%.1f", apparentFrameRate));
				label.sizeToFit();
			}
		}
	}

	/**
	 * The key window as it looks now, as an Image. On the frame thread the window is drawn at once
	 * for it; from other threads the next frame is captured (the frame loop must be running).
	 */
	public static Image createScreenshot() {
		Bitmap bitmap;
		// On the frame thread, waiting for the next frame would block the thread that draws it, so
		// the frame is drawn and read here instead.
		if (isRendererThread()) {
			drawFrame();
			bitmap = readPixels();
		} else {
			synchronized (screenshotLock) {
				screenshotRequested = true;
				// Cleared first so an older capture is not taken for this request; the loop also
				// absorbs spurious wakeups.
				screenshot = null;
				while (screenshot == null) {
					try {
						screenshotLock.wait();
					} catch (InterruptedException e) {
					}
				}
				bitmap = screenshot;
				// Cleared again so the shared field does not keep the bitmap.
				screenshot = null;
			}
		}
		return new Image(Texture2D.createThrowawayTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bitmap,
				BitmapTextureDataProvider.Format.AUTO)));
	}

	/** Reads the key window's area of the back buffer into an opaque bitmap. */
	private static Bitmap readPixels() {
		// At least 1 by 1, so a zero-sized window still gives a valid buffer and bitmap.
		int width = Math.max(1, (int) screenSize.width), height = Math.max(1, (int) screenSize.height);
		ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
		// GL's y axis starts at the bottom. With a 1000-pixel-high surface and an 800-high window
		// at y = 100, reading starts 100 pixels from the bottom.
		GLES20.glReadPixels((int) windowPosition.x, (int) (surfaceSize.height - windowPosition.y - height), width,
				height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		int[] colors = new int[width * height];
		for (int row = 0; row < height; row++) {
			// GL rows run bottom-up
			int source = (height - 1 - row) * width * 4;
			for (int column = 0; column < width; column++) {
				int i = source + column * 4;
				// RGBA bytes become an ARGB int with alpha forced to 0xff, so the bitmap is
				// opaque.
				colors[row * width + column] = 0xff000000 | ((buffer.get(i) & 0xff) << 16)
						| ((buffer.get(i + 1) & 0xff) << 8) | (buffer.get(i + 2) & 0xff);
			}
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	// ------------------------------------------------------------------ GLView.Renderer

	public void surfaceCreated(GLView caller) {
		// Records the calling thread as the renderer thread, as frameLoop does.
		rendererThread = Thread.currentThread();
	}

	public void contextLost(GLView caller) {
		// Listeners run on the thread that reports the loss, in the order they were added.
		for (ContextLostListener listener : contextLostListeners)
			listener.contextLost();
	}

	public void gainedNativeSurface(GLView caller) {
	}

	public void willLoseNativeSurface(GLView caller) {
	}

	/** The key window keeps its size and is centred in the new surface. */
	public void surfaceChanged(GLView caller, int width, int height) {
		surfaceSize.set(width, height);
		// Centres the fixed-size key window: a 1080-wide surface with a 960-wide window gives x =
		// 60, and a smaller surface gives a negative offset.
		windowPosition.set((int) ((width - screenSize.width) / 2), (int) ((height - screenSize.height) / 2));
		if (keyWindow != null) {
			keyWindow.alignToDirector();
		}
	}

	/** Touches still down when focus goes are cancelled. */
	public void focusChanged(boolean hasFocus) {
		if (!hasFocus) {
			// The cancels are queued, so they reach the window on the next frame.
			cancelAllTouches();
		}
	}

	public static void addContextLostListener(ContextLostListener listener) {
		contextLostListeners.add(listener);
	}

	/** Picks an RGB565 config with depth and stencil for the chosen GL version, else any for it. */
	private static class ConfigChooser implements GLView.EGLConfigChooser {
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int renderableType = GLBridge.OPEN_GL_20 ? 4 : 1; // EGL_OPENGL_ES2_BIT : EGL_OPENGL_ES_BIT
			EGLConfig[] configs = new EGLConfig[1];
			int[] count = new int[1];
			// First choice: 5-6-5 colour, 16-bit depth and 8-bit stencil, limited to the
			// renderable type chosen above.
			int[] attributes = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8, 0x3040, renderableType, EGL10.EGL_NONE };
			if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
				// Fallback: any config of that renderable type.
				int[] anyConfig = { 0x3040, renderableType, EGL10.EGL_NONE };
				if (!egl.eglChooseConfig(display, anyConfig, configs, 1, count) || count[0] == 0) {
					throw new IllegalStateException("No EGL config for OpenGL ES " + GLBridge.OPEN_GL_VERSION);
				}
			}
			// Only one match is requested, and the first is used.
			return configs[0];
		}
	}
}
