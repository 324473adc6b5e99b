package com.welronix.ui.event;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.util.Log;

import java.util.HashSet;
import java.util.Vector;

/**
 * This class is analogous to UITouchEvent on the iPhone. The only difference
 * being that it wraps an array of Touches so that multi touch is easy to do.
 * Keep in mind that when multitouch is not enabled this array will only
 * ever have one Touch in it. Call isMultitouchSupported() to determine
 * whether multitouch is supported at all.
 * <p>
 * <hr>
 * <p>
 * <b>Usage Notes</b>
 * <p>
 * To enable multitouch support, call {@link #setMultitouchEnabled(boolean)} just after the
 * Director is initialized.
 * <p>
 * {@link #setMultitouchEnabled(boolean)} only enables multitouch if it is supported by the 
 * device. If it is <b>not</b> supported, a single touch will be generated. If
 * you expect multiple touches, make sure to call {@link #isMultitouchSupported()} 
 * to make sure the device supports it.
 * 
 * 
 * @see Touch
 */
public class TouchEvent extends Event
{

	/**
	 * This is the first time a touch began anywhere. This is <b>not</b> the
	 * phase of an individual touch, but the current state. Touches themselves
	 * only have a DOWN state.
	 */
	public enum TouchPhase
	{
		/**
		 * getTouchPhase maps both primary and secondary pointer actions onto these four phases.
		 */
		DOWN, UP, CANCEL, MOVE;
		public static TouchPhase getTouchPhase(int actionId)
		{
			switch (actionId)
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				return DOWN;
			case MotionEvent.ACTION_MOVE:
				return MOVE;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				return UP;
			case MotionEvent.ACTION_CANCEL:
				return CANCEL;
			default:
				// unknown actions are treated as DOWN
				return DOWN;
			}
		}
	}

	private TouchPhase phase;
	private Touch[] touches;
	
	/**
	 * activeTouches is static and shared by every event. It is rebuilt, and its entries moved, on
	 * each multitouch event, and it is not synchronized.
	 */
	private static final int MAX_MULTI_TOUCHES = 8;
	private static final Touch[] activeTouches = new Touch[MAX_MULTI_TOUCHES];
	private Touch[] changedTouches;

	private static boolean multitouchEnabled = false;
	private static boolean overrideMultitouch = false;
	
	public static boolean isMultitouchEnabled()
	{
		return multitouchEnabled;
	}
	
	public static void setMultitouchEnabled(boolean enable) {
		TouchEvent.multitouchEnabled = enable && isMultitouchSupported();
	}
	
	public static boolean isMultitouchSupported() {
		// overrideMultitouch is checked here, and it also raises minTouchCount to 2.
		return overrideMultitouch || minTouchCount() > 1;
	}
	
	/**
	 * Returns the maximum number of simultaneous touches that the device can support.
	 * @return the number of touches the device support (1, 2, or 5).
	 */
	public static int minTouchCount() {
		PackageManager pm = ConcreteApplication.getConcreteApplication().getPackageManager();
		int count = 1;
		boolean distinct = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)
				|| Director.isNookDevice(); // Nook devices are always treated as supporting distinct multitouch.
		// Having the jazzhand feature means 5 touches are reported. Otherwise distinct multitouch
		// or the override means 2, and anything else means 1.
		if (Build.VERSION.SDK_INT > 8 && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND))
			count = 5;
		else if (distinct || overrideMultitouch) 
			count = 2;
		return count;
	}			
			
	/**
	 * Overrides the return value of {@link #isMultitouchSupported()} this approach should only be used as a last resort.
	 * If there are devices on which the released version of the app does not support multitouch, then this method can
	 * be used to enable multitouch from within the app.
	 * @param override true to report multitouch as supported
	 */
	public static void overrideSupportsMultitouch(boolean override) {
		overrideMultitouch = override;
	}

	/**
	 * Constructs a TouchEvent that represents a TouchPhase.CANCEL.
	 */
	public static TouchEvent cancelAllTouches()
	{
		// Returns null when no live touch remains, so callers must check before dispatching.
		boolean haveTouches = false;
		for (int i = 0; i < activeTouches.length; i++) {
			if (activeTouches[i] != null && !activeTouches[i].finalized) {
				haveTouches = true;
				break;
			}
		}
		return haveTouches ? new TouchEvent(TouchPhase.CANCEL) : null;
	}
	
	private TouchEvent(TouchPhase phaseOverride) {
		super((int) SystemClock.uptimeMillis());
		
		// Note: this assumes TouchPhase.UP and TouchPhase.CANCEL are
		// identical.
		this.phase = phaseOverride;
		Vector<Touch> tempVector = new Vector<Touch>();
		for (int i = 0; i < activeTouches.length; i++) 
		{
			if (activeTouches[i]!=null && !activeTouches[i].finalized)
			{
				// Each live touch gets an end state queued, which marks it finalizing. It is
				// cleared from activeTouches when dispatched.
				activeTouches[i].queuePhase(phase);
				tempVector.addElement(activeTouches[i]);
			}
		}
		this.touches = new Touch[tempVector.size()];
		this.changedTouches = new Touch[tempVector.size()];
		tempVector.copyInto(touches);
		tempVector.copyInto(changedTouches);
		
	}

	private TouchEvent(boolean dummy, long timestamp) {
		super(timestamp);
	}
	
	/**
	 * Constructs an event from a MotionEvent. Tracks several touches when
	 * multitouch is enabled, otherwise only a single touch.
	 * 
	 * @param event Current MotionEvent.
	 */
	@SuppressLint("NewApi")
	public TouchEvent(MotionEvent event)
	{
		super(event.getEventTime());
		if (multitouchEnabled)
		{
			int index = 0;
			int maxIndex = 0;
			boolean foundMissingTouch = false;
			// The masked action separates pointer up and down from the pointer index bits.
			int newPhase = event.getActionMasked();
			
			this.phase = TouchEvent.TouchPhase.getTouchPhase(newPhase);
			
			try
			{
				//Looking up an index greater than the number of pointers throws an exception.
				if (this.phase == TouchEvent.TouchPhase.DOWN || this.phase == TouchEvent.TouchPhase.UP) 
				{
					maxIndex = event.getActionIndex()+1;
					index = event.getActionIndex();
					changedTouches = new Touch[1];
				}
				else
				{
					maxIndex = event.getPointerCount();
					index = 0;
					changedTouches = new Touch[maxIndex];
				}
				for (int i = index; i < maxIndex; i++)
				{
					int touchId = event.getPointerId(i);
					int touchIndex = 0;
					Touch touch = null;
					for (touchIndex = 0; touchIndex < activeTouches.length; touchIndex++)
					{
						if (activeTouches[touchIndex]==null)
							continue;
						if (activeTouches[touchIndex].pointerID == touchId)
						{
							// A DOWN for an id already held replaces the old touch in its slot
							// rather than taking a second slot.
							if (this.phase == TouchPhase.DOWN)
							{
								//TODO: this probably means our array isn't being maintained. We should fail more loudly -- maybe an assert?
								Log.tagW("TouchEvent", "Found stale touch in activeTouches.");
								touch = new Touch(event, i);
								activeTouches[touchIndex] = touch;
							}
							else
								touch = activeTouches[touchIndex];
							break;
						}
					}
					
					if (touch == null)
					{
						if (this.phase != TouchEvent.TouchPhase.DOWN)
						{
							// unknown pointer; changedTouches gets compacted below
							foundMissingTouch = true;
							continue;
						}
						touch = new Touch(event, i);
						for (touchIndex = 0; touchIndex < activeTouches.length; touchIndex++)
						{
							// Slots whose touch is ending can be reused before that touch is
							// dispatched, and the ending touch is then lost from activeTouches.
							if (activeTouches[touchIndex]==null || activeTouches[touchIndex].finalizing)
								break;
						}
						if (touchIndex == activeTouches.length)
						{
							Log.tagW("TouchEvent", "Too many touches. Either there is a bug in TouchEvent, or you need to increase the value of MAX_MULTI_TOUCHES");
							continue;
						}
						activeTouches[touchIndex] = touch;
					}
					
					switch (this.phase)
					{
						case MOVE:
							touch.queuePosition(event, i);
							break;
						case DOWN:
							break;
						default:
							touch.queuePhase(this.phase);
							break;
					}
					// changedTouches has one slot for DOWN and UP, and one per pointer index
					// otherwise.
					if (this.phase == TouchPhase.UP || this.phase == TouchPhase.DOWN)
						changedTouches[0] = touch;
					else
						changedTouches[i] = touch;
				}
				// drop the empty slots left by unknown pointers
				if (foundMissingTouch)
				{
					int touchCount = 0;
					for (int i = 0; i < changedTouches.length; i++)
						if (changedTouches[i]!=null)
							touchCount++;
					Touch[] temp = new Touch[touchCount];
					touchCount = 0;
					for (int i = 0; i < changedTouches.length; i++)
						if (changedTouches[i]!=null)
							temp[touchCount++] = changedTouches[i];
					changedTouches = temp;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Compact activeTouches and set touches[] to the array of touches that are down
			int touchCount = 0;
			for (int i = 0; i < activeTouches.length; i++)
			{
				if (activeTouches[i]!=null)
					touchCount++;
			}
			touches = new Touch[touchCount];
			int currentTouchIndex = 0;
			// Live entries are moved to the front of the shared array so that slot order matches
			// touches[].
			for (int i = 0; i < touchCount; i++)
			{
				while (currentTouchIndex < activeTouches.length && activeTouches[currentTouchIndex]==null)
					currentTouchIndex++;
				touches[i] = activeTouches[currentTouchIndex];
				if (currentTouchIndex != i)
				{
					activeTouches[i] = activeTouches[currentTouchIndex];
					activeTouches[currentTouchIndex] = null;
				}
				currentTouchIndex++;
			}
		}
		else
		{
			//No multitouch enabled. Only track one touch.
			phase = TouchEvent.TouchPhase.getTouchPhase(event.getAction());
			Touch touch = activeTouches[0];

			// A new DOWN, or a different pointer, drops the tracked touch. For a DOWN, a new touch
			// then takes its place.
			boolean reset = (touch != null) && (this.phase == TouchPhase.DOWN || touch.pointerID != event.getPointerId(0));
			if (reset)
			{
				// If a Touch was reset, discard it
				touch = null;
				if (this.phase == TouchPhase.DOWN)
				{
					touch = new Touch(event, 0);
					activeTouches[0] = touch;
				}
			}
			else
			{
				switch (this.phase)
				{
					case MOVE:
						if (touch != null)
							touch.queuePosition(event, 0);
						break;
					case DOWN:
						touch = new Touch(event, 0);
						activeTouches[0] = touch;
					break;
					default:
						if (touch != null)
							touch.queuePhase(this.phase);
						break;
				}
			}
			if (touch != null)
			{
				touches = changedTouches = new Touch[1];
				touches[0] = touch;
			}
			else
			{
				// no touch to report for this event
				touches = changedTouches = new Touch[0];
			}
		}
	}

	public TouchPhase getPhase()
	{
		return phase;
	}

	public Touch[] getTouches()
	{
		return touches;
	}
	
	public Touch[] getTouchesForNode(Node node)
	{
		int touchCount = 0;
		for (int i = 0; i < touches.length; i++)
		{
			if (touches[i].getTouchedNode() == node)
				touchCount++;
		}
		Touch[] touchesForNode = new Touch[touchCount];
		touchCount = 0;
		for (int i = 0; i < touches.length; i++)
		{
			if (touches[i].getTouchedNode() == node)
				touchesForNode[touchCount++] = touches[i];
		}
		return touchesForNode;
	}

	@Override
	public boolean dispatch(Node node)
	{
		boolean result = false;

		// Dequeuing updates all touches to the state of the current point in
		// event time because it's otherwise impossible to know when said event
		// is being received.
		HashSet<Touch> finalTouches = null;
		// finalized is read before dequeue, so only touches that ended in an earlier dispatch are
		// filtered out. A touch ending now is still delivered with its UP or CANCEL phase.
		for (Touch t : changedTouches) {
			if (t != null) {
				if (t.finalized)
				{
					if (finalTouches == null)
						finalTouches = new HashSet<Touch>();
					finalTouches.add(t);
				}
				if (t.dequeue())
				{
					// find the old touch and remove it
					for (int i = 0; i < activeTouches.length; i++) {
						if (activeTouches[i] == t) {
							activeTouches[i] = null;
							break;
						}
					}
				}
			}
		}

		Touch[] touches = this.changedTouches;
		if (finalTouches != null)
		{
			// If every changed touch had already ended, the node is not called and false is
			// returned.
			if (changedTouches.length-finalTouches.size() == 0)
				return result;
			touches = new Touch[changedTouches.length-finalTouches.size()];
			int i = 0;
			for (Touch touch : changedTouches)
			{
				if (!finalTouches.contains(touch))
					touches[i++] = touch;
			}	
		}
		
		result = node.touchEvent(touches, this);

		return result;
	}

	/**
	 * Creates a fake TouchEvent that can be dispatched without having to
	 * attempt to convert an Android MotionEvent.
	 * 
	 * @param touches Touches to populate this event with. Must not be null.
	 * @param phase The phase of the event.
	 * @return A TouchEvent ready for dispatch.
	 */
	public static TouchEvent createFakeEvent(long timestamp, Touch[] touches, TouchPhase phase)
	{
		// The fake event shares the given Touch objects. Dispatching it dequeues their states like
		// any real event.
		TouchEvent event = new TouchEvent(true, timestamp);
		event.phase = phase;
		Vector<Touch> tempVector = new Vector<Touch>();
		for (int i = 0; i < touches.length; i++) 
		{
			tempVector.addElement(touches[i]);
		}
		event.touches = new Touch[tempVector.size()];
		event.changedTouches = new Touch[tempVector.size()];
		tempVector.copyInto(event.touches);
		tempVector.copyInto(event.changedTouches);
		return event;
	}
}
