/*
 * Wraps a joystick MotionEvent for dispatch to a Node by updating the device's shared GamePad and
 * taking a copy of its axis values when the event is built.
 */
package com.welronix.ui.event;

import android.view.MotionEvent;

import com.welronix.ui.Node;

public class JoystickEvent extends Event {
    private float[] values;
    private int axesCount;
    private GamePad myPad;
    
	public JoystickEvent(MotionEvent event) {
		super(event.getEventTime());
		
		myPad = GamePad.getGamepadForDeviceId(event.getDeviceId());
		// With no pad, axesCount stays 0 and values stays null.
		if (myPad != null)
		{
			myPad.processRawEvent(event);
			axesCount = myPad.getNumberOfAxes();
			values = new float[axesCount];
			// The values are copied out because the GamePad is shared, and the next event
			// overwrites its values.
			myPad.getAxisValues(values);
		}
	}

	public float getAxisValue(int index)
	{
		return values[index];
	}
	
	public int getNumberOfAxes()
	{
		return axesCount;
	}
	
	public GamePad getGamePad() {
		return myPad;
	}
	@Override
	public boolean dispatch(Node node)
	{
		return node.joystickEvent(this);
	}
}
