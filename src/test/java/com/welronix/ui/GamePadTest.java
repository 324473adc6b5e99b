/*
 * Registers a simulated game pad, adds a recording key handler to the key window, and sends
 * joystick motion to the GL view. It checks that pushing the stick yields DOWN then PRESSED for
 * that direction's key code, and that returning to centre yields UP for it.
 */
package com.welronix.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.welronix.host.Host;
import com.welronix.ui.event.EventHandlerAdapter;
import com.welronix.ui.event.KeyEvent;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;

@RunWith(RobolectricTestRunner.class)
public class GamePadTest {
	/**
	 * Device id shared by the registered pad and every motion event sent, so the events come from
	 * that registered device.
	 */
	private static final int PAD = 7;

	/** The pad's stick held at x, y, sent to the GL view as the device sends joystick motion. */
	private static void stick(float x, float y) {
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords axes = new MotionEvent.PointerCoords();
		axes.setAxisValue(MotionEvent.AXIS_X, x);
		axes.setAxisValue(MotionEvent.AXIS_Y, y);
		long now = SystemClock.uptimeMillis();
		// The arguments are: one pointer, no meta or button state, precision 1 x 1, device PAD, no
		// edge flags, source SOURCE_JOYSTICK, and no flags.
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { pointer },
				new MotionEvent.PointerCoords[] { axes }, 0, 0, 1, 1, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
		Director.getView().dispatchGenericMotionEvent(event);
		// recycle returns the event to Android's pool once dispatch has returned.
		event.recycle();
	}

	@Test
	public void theSticksDirectionsReachTheKeyWindowAsArrowKeys() throws Exception {
		Host host = Host.start();
		assertTrue(host.idleUntil(() -> Director.getCurrentScene() instanceof GameScene, 60));
		// Both axes range from -1 to 1, with zero flat, fuzz and resolution, so a full push reads
		// as exactly plus or minus 1.
		InputDevice pad = InputDeviceBuilder.newBuilder().setId(PAD).setName("Game pad")
				.setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
				.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
		shadowOf(host.activity.getSystemService(InputManager.class)).addInputDevice(pad);
		// A copy-on-write list, because the handler adds on the frame thread while the test thread
		// reads.
		List<String> keys = new CopyOnWriteArrayList<String>();
		host.onFrameThread(() -> {
			Director.getKeyWindow().addEventHandler(new EventHandlerAdapter() {
				@Override
				public boolean keyEvent(KeyEvent event) {
					keys.add(event.getPhase() + " " + event.getKeyCode());
					// Returns false, leaving the key event unhandled by this recorder.
					return false;
				}
			});
			return null;
		});

		// Right, back to the middle, then up.
		stick(1, 0);
		// The idleUntil result is not checked here. The following assertEquals fails and shows the
		// list instead.
		host.idleUntil(() -> keys.size() >= 2, 10);
		// 22 is Android's KEYCODE_DPAD_RIGHT: a push to the right gives one DOWN and one PRESSED.
		assertEquals(Arrays.asList("DOWN 22", "PRESSED 22"), keys);
		stick(0, 0);
		// Sent right after the centring event, so UP 22 must come before DOWN 19, which is
		// KEYCODE_DPAD_UP.
		stick(0, -1);
		host.idleUntil(() -> keys.size() >= 5, 10);
		assertEquals(Arrays.asList("DOWN 22", "PRESSED 22", "UP 22", "DOWN 19", "PRESSED 19"), keys);
	}
}
