/*
 * On a started game, pushes a scene holding two overlapping recorder views onto the key window and
 * taps through the GL view. It checks that the topmost view under the point gets the touch. It
 * also checks the order of the push and pop callbacks and the scene stack's contents. Finally it
 * checks that the covered scene has no window while covered and gets it back on pop.
 */
package com.welronix.ui;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.host.Host;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.Scene;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyWindowTest {
	/** Records the touch phases it gets. */
	static class TouchRecorder extends View {
		/**
		 * A copy-on-write list, because touches are recorded on the frame thread and read by the
		 * test thread.
		 */
		final List<String> phases = new CopyOnWriteArrayList<String>();

		@Override
		public boolean touchBegan(Touch touch, TouchEvent event) {
			// add on a list returns true, so the touch is always reported as handled.
			return phases.add("began");
		}

		@Override
		public boolean touchEnded(Touch touch, TouchEvent event) {
			return phases.add("ended");
		}
	}

	/** Records the scene callbacks it gets. */
	static class RecordingScene extends Scene {
		final List<String> calls = new CopyOnWriteArrayList<String>();

		@Override
		public void sceneWillAppear(boolean animated) {
			calls.add("willAppear");
		}

		@Override
		public void sceneDidAppear(boolean animated) {
			calls.add("didAppear");
		}

		@Override
		public void sceneWillDisappear(boolean animated) {
			calls.add("willDisappear");
		}

		@Override
		public void sceneDidDisappear(boolean animated) {
			calls.add("didDisappear");
		}
	}

	/** A tap at a key-window point, sent to the GL view as the device would. */
	private static void tap(float x, float y) {
		android.view.View view = Director.getView();
		// The Director's touch offsets are subtracted, giving the raw view position that
		// corresponds to key-window point x, y.
		float viewX = x - Director.touchOffsetX(), viewY = y - Director.touchOffsetY();
		long time = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Both events share the down time. Each gets its own event time.
			MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, viewX, viewY, 0);
			// The GL view must report each touch as consumed.
			assertTrue(view.dispatchTouchEvent(event));
			event.recycle();
		}
	}

	@Test
	public void touchesReachTheTopmostViewAndScenesPushAndPop() throws Exception {
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		Window window = Director.getKeyWindow();
		Scene menu = Director.getCurrentScene();
		RecordingScene scene = new RecordingScene();
		TouchRecorder lower = new TouchRecorder(), upper = new TouchRecorder();
		// The views are placed and the scene is pushed in one frame-thread call, and its return is
		// awaited before anything is asserted.
		host.onFrameThread(() -> {
			// Per the taps below, (250, 250) lies inside both views and (150, 150) only inside
			// lower.
			lower.setPositionAndSize(100, 100, 200, 200);
			upper.setPositionAndSize(200, 200, 200, 200);
			scene.addSubview(lower);
			scene.addSubview(upper);
			window.pushScene(scene);
			return null;
		});
		assertSame(scene, Director.getCurrentScene());
		// A push calls willAppear then didAppear, and nothing else.
		assertEquals(Arrays.asList("willAppear", "didAppear"), scene.calls);
		assertEquals(Arrays.asList(menu, scene), host.onFrameThread(() -> Arrays.asList(window.getSceneStack().toArray())));
		// The scene underneath loses its window while it is covered.
		assertNull(menu.getWindow());

		// where the siblings overlap, the one added last (drawn on top) gets the touch
		tap(250, 250);
		assertTrue(host.idleUntil(() -> upper.phases.size() == 2, 10));
		assertEquals(Arrays.asList("began", "ended"), upper.phases);
		// where only the lower one lies, it gets the touch
		tap(150, 150);
		assertTrue(host.idleUntil(() -> lower.phases.size() == 2, 10));
		assertEquals(Arrays.asList("began", "ended"), lower.phases);
		// upper still holds only its two phases, so the tap at (150, 150) never reached it.
		assertEquals(2, upper.phases.size());

		// popScene returns the scene it removed.
		assertSame(scene, host.onFrameThread(() -> window.popScene()));
		assertSame(menu, Director.getCurrentScene());
		// The pop adds willDisappear then didDisappear after the appear calls.
		assertEquals(Arrays.asList("willAppear", "didAppear", "willDisappear", "didDisappear"), scene.calls);
		assertNull(scene.getWindow());
		assertSame(window, menu.getWindow());
		assertEquals(1, (int) host.onFrameThread(() -> window.getSceneStack().size()));
	}
}
