/*
 * Turns Android touch, joystick and key callbacks into engine events queued on the Director, which
 * is fetched once in the constructor. Touch events with no touches are dropped, and each touch
 * callback briefly sleeps the calling thread to throttle input. Volume keys are not queued; they
 * route the hardware buttons to the music stream.
 */
package com.welronix.ui;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.TouchEvent;

class DirectorEventHandler
{
	private Director director;

	public DirectorEventHandler()
	{
		director = Director.getDirector();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		TouchEvent touchEvent = new TouchEvent(event);
		if (touchEvent.getTouches().length > 0)
			director.queueEvent(touchEvent);
		
		try
		{
			// Sleeps for three quarters of a frame, capped at 100 ms: at 60 fps that is (int)12.5
			// = 12 ms, and at 5 fps 150 is capped to 100.
			Thread.sleep(Math.min((int)(750.0f / Director.getApparentFrameRate()), 100));
		}
		catch (InterruptedException exception)
		{
		}

		return true;
	}

	public boolean onJoystickEvent(MotionEvent event)
	{
		director.queueEvent(new JoystickEvent(event));
		return true;
	}

	private void queueKeyEvent(KeyEvent event, com.welronix.ui.event.KeyEvent.Phase phase)
	{
		// Meta states 0 to 3 give the character with no modifier, shift, alt and both, matching
		// the modifier bits below.
		int[] unicodeValues = new int[] { event.getUnicodeChar(0), event.getUnicodeChar(1),
				event.getUnicodeChar(2), event.getUnicodeChar(3) };
		
		int modifiers = 0;
		if (event.isAltPressed())
			modifiers |= 2; // alt
		if (event.isShiftPressed())
			modifiers |= 1; // shift
		
		director.queueEvent(new com.welronix.ui.event.KeyEvent(phase, event.getKeyCode(), modifiers, unicodeValues, event.getEventTime()));
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean dispatch = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			ConcreteApplication.getConcreteApplication().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Returning false leaves volume keys for the platform to handle.
			dispatch = false;
		}
		else
		{
			queueKeyEvent(event, com.welronix.ui.event.KeyEvent.Phase.DOWN);
		}

		return dispatch;
	}

	public boolean onKeyPress(int keyCode, KeyEvent event)
	{
		queueKeyEvent(event, com.welronix.ui.event.KeyEvent.Phase.PRESSED);
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		queueKeyEvent(event, com.welronix.ui.event.KeyEvent.Phase.UP);
		return true;
	}
}
