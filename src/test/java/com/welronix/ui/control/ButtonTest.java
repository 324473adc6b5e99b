/*
 * Builds a window holding a button at (100, 200) sized 80 x 40, with no host, and dispatches
 * TouchEvents made from MotionEvents to it. It checks that a click needs a down and an up inside
 * an enabled button, and that the state returns to 0 afterwards.
 */
package com.welronix.ui.control;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.ui.Window;
import com.welronix.ui.event.TouchEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonTest {
	private Window window;
	private Button button;
	/**
	 * Incremented by the listener on each click. JUnit creates a fresh instance for each test, so
	 * it starts at 0.
	 */
	private int clicks;

	@Before
	public void setUp() {
		window = new Window();
		button = new Button();
		button.setPosition(100, 200);
		button.setSize(80, 40);
		window.addSubview(button);
		button.addListener(b -> clicks++);
	}

	/** A touch as the Director hands it to the key window: the event made from the MotionEvent, dispatched to it. */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent motion = MotionEvent.obtain(now, now, action, x, y, 0);
		// The event is dispatched straight to the window, so neither the Director nor a GL view is
		// involved.
		new TouchEvent(motion).dispatch(window);
		motion.recycle();
	}

	@Test
	public void touchDownAndUpInsideClicks() {
		// (120, 210) lies within the 100..180 by 200..240 area given by the button's position and
		// size.
		touch(MotionEvent.ACTION_DOWN, 120, 210);
		// Pressing sets the state to 2 but does not click. The click comes on release.
		assertEquals(2, button.getState());
		assertEquals(0, clicks);
		touch(MotionEvent.ACTION_UP, 120, 210);
		assertEquals(1, clicks);
		assertEquals(0, button.getState());
	}

	@Test
	public void touchEndingOutsideDoesNotClick() {
		touch(MotionEvent.ACTION_DOWN, 120, 210);
		// Moving out to (400, 600) before lifting means the release happens outside, so there is
		// no click and the state resets.
		touch(MotionEvent.ACTION_MOVE, 400, 600);
		touch(MotionEvent.ACTION_UP, 400, 600);
		assertEquals(0, clicks);
		assertEquals(0, button.getState());
	}

	@Test
	public void disabledButtonDoesNotClick() {
		button.setDisabled(true);
		touch(MotionEvent.ACTION_DOWN, 120, 210);
		touch(MotionEvent.ACTION_UP, 120, 210);
		assertEquals(0, clicks);
		// A direct click() on a disabled button returns false.
		assertFalse(button.click());
	}
}
