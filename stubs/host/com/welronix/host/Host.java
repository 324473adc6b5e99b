// Stand-in for the Android device that hosts the game under Robolectric: it launches the activity,
// hands the GL view its surface (a portrait phone screen) and window focus, as a device would, and
// keeps the main looper turning, its clock moving with the real time, while the Director's own thread runs the
// frames. The store app is installed (StandInPlayStore, unpaid), and the app can go to the background and back.
package com.welronix.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.vending.billing.StandInPlayStore;
import com.welronix.ui.Director;
import com.welronix.wordsplosion.MainApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

public class Host {
	public static final int SCREEN_WIDTH = 600, SCREEN_HEIGHT = 1024;

	public final ActivityController<MainApplication> controller;
	public final MainApplication activity;
	public final MarketingServer server;

	/** The store app's billing; it answers unpaid until a test's own call. */
	public final StandInPlayStore store;
	/** When the main looper last ran: the device's clock has moved on by the real time since. */
	private long lastStep = System.nanoTime();

	private Host(ActivityController<MainApplication> controller, MarketingServer server, StandInPlayStore store) {
		this.controller = controller;
		this.activity = controller.get();
		this.server = server;
		this.store = store;
	}

	/** Starts the server stand-in and the game, and gives the GL view its surface and focus. */
	public static Host start() throws Exception {
		return start(null);
	}

	/** Starts as start() does, the activity launched with the given intent (a tapped push notification's, say). */
	public static Host start(Intent intent) throws Exception {
		MarketingServer server = MarketingServer.start();
		// The device's data partition has room, unless the test has given it stats of its own.
		if (new StatFs(Environment.getDataDirectory().getPath()).getBlockCount() == 0) {
			ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		}
		// The store app is installed: its billing service (v2, which the app's delegate selects) is there to bind.
		StandInPlayStore store = new StandInPlayStore(RuntimeEnvironment.getApplication());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(StandInPlayStore.V2_BIND_ACTION).setPackage(StandInPlayStore.PACKAGE),
				new ComponentName(StandInPlayStore.PACKAGE, "MarketBillingService"), store.v2);
		Host host = new Host(Robolectric.buildActivity(MainApplication.class, intent).setup(), server, store);
		host.showSurface();
		return host;
	}

	/** The app goes to the background, as on a device: the activity pauses and loses focus, its surface goes, it stops. */
	public void pause() {
		controller.pause();
		controller.windowFocusChanged(false);
		SurfaceView view = (SurfaceView) Director.getView();
		view.onWindowFocusChanged(false);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(view.getHolder());
		}
		controller.stop();
	}

	/** The app comes back to the foreground: the activity restarts and resumes, and gets its surface and focus again. */
	public void resume() {
		controller.restart().resume();
		showSurface();
	}

	/** Gives the GL view its surface, sized to the screen, and the window focus. */
	private void showSurface() {
		SurfaceView view = (SurfaceView) Director.getView();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		controller.windowFocusChanged(true);
		view.onWindowFocusChanged(true);
	}

	/** Lets the given seconds of real time pass, running the main looper's work meanwhile. */
	public void idle(double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		do {
			step();
		} while (System.nanoTime() < end);
	}

	/** Idles until the condition holds; false when it does not within the seconds given. */
	public boolean idleUntil(BooleanSupplier condition, double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			step();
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

	/** Moves the device's clock on by the real time that has passed and runs the main looper's work that is due. */
	private void step() {
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastStep));
		lastStep = now;
		sleep();
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
