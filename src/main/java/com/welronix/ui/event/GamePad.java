/*
 * Caches one GamePad per input device id, built on first lookup from the device's joystick-class
 * motion ranges, and turns raw MotionEvent axis readings into dead-zoned, normalized values.
 * getGamepadForDeviceId finds or creates the entry under a lock on the shared map. processRawEvent
 * then updates every axis, and the getters read the stored values by index (getMotionRanges order)
 * or by axis constant. A platform listener drops an entry when its device is removed or changed
 * and posts DISCONNECTED_NOTIFICATION with the dropped pad, so the next lookup rebuilds it from
 * the current device.
 */
package com.welronix.ui.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.List;

@SuppressLint("NewApi")
public class GamePad {

	public static final String DISCONNECTED_NOTIFICATION = "CSGamePadAttached";
	private static class AxisInfo
	{
		int axis;
		float value;
		float min, max, flat;
		
		/**
		 * Readings within ±flat become 0; outside that, the remaining span is scaled by the
		 * range's end. With min -1, max 1 and flat 0.01, a raw 0.5 gives (0.5-0.01)/(1-0.01) ≈
		 * 0.495, and a raw -0.5 gives about -0.495.
		 */
		public void setFromRawValue(float rawValue) {
			if (Math.abs(rawValue) <= flat)
				value = 0;
			else if (rawValue < 0)
				value = -(flat + rawValue) / (min + flat);
			else
				value = (rawValue - flat) / (max - flat);
		}
		
	}
	private final String descriptor, name;
	private final AxisInfo[] axes;
	/**
	 * Keyed by device id; every access is synchronized on the map itself.
	 */
	private static final SparseArray<GamePad> gamepads;
	
	static {
		gamepads = new SparseArray<GamePad>();
		if (Build.VERSION.SDK_INT >= 16)
		{
			InputManager inputManager = (InputManager) ConcreteApplication.getConcreteApplication().getSystemService(Context.INPUT_SERVICE);
			if (inputManager != null)
			{
				inputManager.registerInputDeviceListener(new InputManager.InputDeviceListener() {
					
					@Override
					public void onInputDeviceRemoved(int deviceId) {
						Log.d("onInputDeviceRemoved(%d)", deviceId);
						removeGamePad(deviceId);
					}
					
					@Override
					public void onInputDeviceChanged(int deviceId) {
						Log.d("onInputDeviceChanged(%d)", deviceId);

						// A changed device is dropped rather than updated, so its axes are read
						// again on the next lookup.
						removeGamePad(deviceId);
					}
					
					private void removeGamePad(int deviceId) {
						GamePad removed = null;
						synchronized (gamepads) {
							removed = gamepads.get(deviceId);
							gamepads.remove(deviceId);
						}
						if (removed != null)
						{
							NotificationCenter.getDefaultCenter().postNotification(DISCONNECTED_NOTIFICATION, removed);
						}
					}
					
					@Override
					public void onInputDeviceAdded(int deviceId) {
						Log.d("onInputDeviceAdded(%d)", deviceId);
					}
				}, null);
			}
		}
	}
	
	public static GamePad getGamepadForDeviceId(int deviceId)
	{
		GamePad gamepad = null;
		// Below API 12 nothing is cached or created, and null is returned.
		if (Build.VERSION.SDK_INT >= 12)
		{
			synchronized (gamepads) 
			{
				gamepad = gamepads.get(deviceId);
				if (gamepad == null)
				{
					InputDevice inputDevice = InputDevice.getDevice(deviceId);
					if (inputDevice != null)
					{
						gamepad = new GamePad(inputDevice);
						gamepads.put(deviceId, gamepad);
					}
				}
			}
		}
		return gamepad;
	}
	
	GamePad(InputDevice inputDevice)
	{
		if (Build.VERSION.SDK_INT >= 16)
			descriptor = inputDevice.getDescriptor();
		else
			descriptor = inputDevice.getName(); //no descriptors prior to Jelly Bean
		
		name = inputDevice.getName();
		
		// Two passes: the first counts joystick-class ranges to size the array, the second fills
		// it in the same order, so axis indices follow getMotionRanges order.
		List<MotionRange> ranges = inputDevice.getMotionRanges();
		int numRanges = 0;
		for (MotionRange range : ranges)
		{
			if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
			{
				numRanges++;
			}
		}
		axes = new AxisInfo[numRanges];
		int counter = 0;
		for (MotionRange range : ranges)
		{
			if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
			{
				axes[counter] = new AxisInfo();
				axes[counter].axis = range.getAxis();
				axes[counter].min = range.getMin();
				axes[counter].max = range.getMax();
				// The dead zone is 1% of the range's max; with max 1.0 that is 0.01.
				axes[counter].flat = 0.01f * axes[counter].max; //TODO: this should probably be read rather than hard coded.
				counter++;
			}
		}
	}
	
	public void processRawEvent(MotionEvent event)
	{
		for (AxisInfo axis : axes)
			axis.setFromRawValue(event.getAxisValue(axis.axis));
	}
	
	public int getNumberOfAxes()
	{
		return axes.length;
	}
	
	public float getAxisValue(int axisIndex)
	{
		return axes[axisIndex].value;
	}
	
	public int getAxisType(int axisIndex)
	{
		return axes[axisIndex].axis;
	}
	
	public int getAxisIndex(int axisType)
	{
		int axisIndex = 0;
		for (AxisInfo axisInfo : axes)
		{
			if (axisInfo.axis == axisType)
				return axisIndex;
			axisIndex++;
		}
		// Returns -1 when the device reports no such axis.
		return -1;
	}
	   
	public float getAxisValueByType(int axisType)
	{
		for (AxisInfo axis : axes)
		{
			if (axis.axis == axisType)
				return axis.value;
		}
		// An absent axis reads as 0, the same as a centered one.
		return 0;
	}
	
	/**
	 * values must hold at least getNumberOfAxes() entries.
	 */
	public void getAxisValues(float[] values)
	{
		int index = 0;
		for (AxisInfo axis : axes)
		{
			values[index++] = axis.value;
		}
	}
	
	public String getDescriptor() {
		return descriptor;
	}
	
	public String getName() {
		return name;
	}
	
}
