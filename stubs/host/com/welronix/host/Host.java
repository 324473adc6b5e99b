// Stand-in for the Android device that hosts the game under Robolectric: it launches the activity,
// hands the GL view its surface (a portrait phone screen) and window focus, as a device would, and
// keeps the main looper turning while the Director's own thread runs the frames.
package com.welronix.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welronix.ui.Director;
import com.welronix.wordsplosion.MainApplication;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

public class Host {
	public static final int SCREEN_WIDTH = 600, SCREEN_HEIGHT = 1024;

	public final ActivityController<MainApplication> controller;
	public final MainApplication activity;
	public final MarketingServer server;

	private Host(ActivityController<MainApplication> controller, MarketingServer server) {
		this.controller = controller;
		this.activity = controller.get();
		this.server = server;
	}

	/** Starts the server stand-in and the game, and gives the GL view its surface and focus. */
	public static Host start() throws Exception {
		MarketingServer server = MarketingServer.start();
		// The device's data partition has room, unless the test has given it stats of its own.
		if (new StatFs(Environment.getDataDirectory().getPath()).getBlockCount() == 0) {
			ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		}
		ActivityController<MainApplication> controller = Robolectric.buildActivity(MainApplication.class).setup();
		Host host = new Host(controller, server);
		SurfaceView view = (SurfaceView) Director.getView();
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		controller.windowFocusChanged(true);
		view.onWindowFocusChanged(true);
		return host;
	}

	/** Starts as start() does, the activity launched with the given intent (a tapped push notification's, say). */
	public static Host start(android.content.Intent intent) throws Exception {
		MarketingServer server = MarketingServer.start();
		Host host = new Host(Robolectric.buildActivity(MainApplication.class, intent).setup(), server);
		SurfaceView view = (SurfaceView) Director.getView();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		host.controller.windowFocusChanged(true);
		view.onWindowFocusChanged(true);
		return host;
	}

	/** Lets the given seconds of real time pass, running the main looper's work meanwhile. */
	public void idle(double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		} while (System.nanoTime() < end);
	}

	/** Idles until the condition holds; false when it does not within the seconds given. */
	public boolean idleUntil(BooleanSupplier condition, double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		return true;
	}

	/** Runs the task on the Director's frame thread, where the view tree may be read, and waits for its answer. */
	public <T> T onFrameThread(Supplier<T> task) {
		final Object[] answer = new Object[2];
		Director.runOnMainThread(() -> {
			T value = task.get();
			synchronized (answer) {
				answer[0] = value;
				answer[1] = Boolean.TRUE;
			}
		});
		idleUntil(() -> {
			synchronized (answer) {
				return answer[1] != null;
			}
		}, 30);
		@SuppressWarnings("unchecked")
		T value = (T) answer[0];
		return value;
	}

	/** Idles until the condition, read on the frame thread, holds; false when it does not within the seconds given. */
	public boolean idleUntilOnFrameThread(Supplier<Boolean> condition, double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!onFrameThread(condition)) {
			if (System.nanoTime() > end) {
				return false;
			}
			idle(0.05);
		}
		return true;
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
