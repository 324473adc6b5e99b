package com.welronix.ui.event;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.LinkedList;

/**
 * A Touch represents a single touch on the screen. Multiple Touch objects are
 * passed around by TouchEvent (only one when multitouch is not enabled, more
 * otherwise). The Touch abstraction is needed because Android does not provide
 * one.
 * <p>
 * Touches have phases that behave differently than the MotionEvent phases. If
 * using the full Android MotionEvent API is too daunting - use this
 * abstraction! It closely mirrors the iPhone API.
 * <p>
 * Touches have finalized/finalizing markers that allow a way for the
 * applications to determine if the touch is no longer in use.
 */
public class Touch
{

	/**
	 * Holds the state of a Touch for a point in time. There can be many of
	 * thesein the queue when touch events are backing up. They are only dequeued
	 * when dispatching is done so that nodes always have access to position
	 * information on the current redraw.
	 * 
	 * @exclude
	 */
	private static class TouchState
	{
		/**
		 * The Point is shared, not copied, by the copy constructor, so changing it in place
		 * affects both states.
		 */
		public Point				position;
		public TouchEvent.TouchPhase	phase;
		public float				majorSize, minorSize, orientation;

		public TouchState(Point position, TouchEvent.TouchPhase phase, float majorSize, float minorSize, float orientation)
		{
			this.position = position;
			this.phase = phase;
			this.majorSize = majorSize;
			this.minorSize = minorSize;
			this.orientation = orientation;
		}

		/**
		 * Creates a copy of the TouchState being passed in
		 */
		public TouchState(TouchState copy)
		{
			this.position = copy.position;
			this.phase = copy.phase;
			this.majorSize = copy.majorSize;
			this.minorSize = copy.minorSize;
			this.orientation = copy.orientation;
		}

		/**
		 * Returns this so a fresh copy can be re-phased in one expression.
		 */
		public TouchState setPhase(TouchEvent.TouchPhase phase)
		{
			this.phase = phase;
			return this;
		}
	}

	// State for this touch right now.
	private TouchState							state;

	/**
	 * Required to be able to calculate pinches. It holds the last position
	 * before the current call to dequeue(). This value is reset only at
	 * dequeue() to ensure that nodes encounter the position at the beginning of
	 * the redraw rather than an unknown position.
	 */
	private TouchState							previousState;

	// List of touches that have yet to affect this event (never grows beyond
	// one except on
	// extremely delayed update cycles).
	private LinkedList<TouchState>			queuedStates;

	/**
	 * This references the last touch state that was queued even if it hasn't
	 * been moved into the state. This insures that we can always calculate the
	 * movement of the gesture when dispatching it even if a TouchPhase.DOWN is
	 * queued here and then followed up by a move immediately.
	 */
	private TouchState							lastQueuedState;

	private Node								touchedNode	= null;

	/**
	 * This is here so that the manager knows this is dead and needs to be
	 * removed from whatever list it's in before it changes phase.
	 */
	boolean									finalized	= false;
	boolean									finalizing	= false;

	public final int							pointerID;

	/**
	 * Can't be instantiated except from with TouchEvent.
	 * 
	 * @see TouchEvent
	 */
	Touch(MotionEvent event, int pointerId)
	{
		super();
		// pointerId here is the pointer index within the event. The stable pointer id is read from
		// it.
		this.pointerID = event.getPointerId(pointerId);
		this.state = createTouchState(event, pointerId, TouchEvent.TouchPhase.DOWN);
		// The previous state starts as a copy of the DOWN state, so the first frame reports zero
		// movement.
		previousState = new TouchState(state);
		queuedStates = new LinkedList<TouchState>();
		// The DOWN state is both current and queued. The first dequeue therefore returns it again,
		// and previous equals current for that frame.
		queueState(state);
	}

	/**
	 * Creates a touch state from a MotionEvent for the given pointerIndex.
	 * 
	 * @param event The MotionEvent of a screen touch or movement.
	 * @param index Index of the pointer within the event being used.
	 * @param phase The phase of the event
	 * @return A TouchState that represents the event.
	 */
	@SuppressLint("NewApi")
	private TouchState createTouchState(MotionEvent event, int index, TouchEvent.TouchPhase phase)
	{
		// Positions are shifted by the Director's touch offset so they land in screen coordinates.
		float x = event.getX(index) + Director.touchOffsetX();
		float y = event.getY(index) + Director.touchOffsetY();
		float major;
		float minor;
		float orientation;

		// Touch size and orientation are only read on v9+ devices.
		if (Build.VERSION.SDK_INT > 8)
		{
			major = event.getTouchMajor(index);
			minor = event.getTouchMinor(index);
			orientation = event.getOrientation(index);
		}
		else
		{
			// The last two multiplications scale the size to pixels and do an
			// isotropic normalization with respect to the screen size and
			// density
			float screenSize = (float) Math.sqrt(Director.screenSize.height * Director.screenSize.width)
					* Director.getScreenMultiplier();
			// Before API 9 only a normalised size is reported. It is scaled by the geometric mean
			// of the screen sides times the multiplier; for an 800x480 screen at multiplier 1, a
			// size of 0.1 gives about 62.
			minor = major = event.getSize(index) * screenSize;
			orientation = 0.0f;
		}

		// for the final device to have an accurate touch size some testing
		// should be done to find the min and max touch size of any given
		// device. The current rough estimate of the size parameter appears to
		// be scaling with size.
		return new TouchState(new Point(x, y), phase, major, minor, orientation);
	}

	/**
	 * Gets the Cartesian position of the touch.
	 * 
	 * @return Point in the current scene's screen coordinates.
	 */
	public Point getPosition()
	{
		return state.position;
	}

	/**
	 * Gets the Cartesian position of the touch when it last changed.
	 * 
	 * @return Point in the current scene's screen coordinates.
	 */
	public Point getPreviousPosition()
	{
		return previousState.position;
	}

	/**
	 * Position updating is separated because it might happen more frequently
	 * than other updates. The number of objects allocated per second is
	 * probably capped by screen redraw frequency in finger updates so object
	 * construction shouldn't be a problem.
	 * 
	 * @param event The MotionEvent in screen coordinates.
	 * @param index Index of the pointer within the event being used.
	 */
	synchronized void queuePosition(MotionEvent event, int index)
	{
		queueState(createTouchState(event, index, TouchEvent.TouchPhase.MOVE));
	}

	/**
	 * Called when the phase changes. Queues a copy of the last queued state
	 * with the new phase.
	 * 
	 * @param phase The new TouchPhase.
	 */
	synchronized void queuePhase(TouchEvent.TouchPhase phase)
	{
		// finalizing is set when the end state is queued. finalized is set later, when that state
		// is dequeued.
		if (phase == TouchEvent.TouchPhase.UP || phase == TouchEvent.TouchPhase.CANCEL)
			finalizing = true;
		// The copy keeps the latest queued position and size, so an UP arriving right after a MOVE
		// ends where the finger was.
		queueState(new TouchState(lastQueuedState).setPhase(phase));
	}

	/**
	 * Must be called when a touch state change is queued. Updates the
	 * lastQueuedState to always point to the most recently queued state.
	 * 
	 * @param state The TouchState to queue.
	 */
	private void queueState(TouchState state)
	{
		lastQueuedState = state;
		queuedStates.add(state);
	}

	/**
	 * Should be called when it becomes time to dispatch the next tick. This
	 * insures that the touch has an accurate current position that has not been
	 * changed since. It also makes sure that touch.getPreviousPosition() is an
	 * accurate reflection of movement in the last redraw cycle.
	 * 
	 * @return True if the dequeued state is UP or CANCEL.
	 */
	synchronized boolean dequeue()
	{
		// The queue must not be empty here, or state becomes null and the phase check throws. Each
		// dispatch must be matched by at least one queued state.
		previousState = state;
		state = queuedStates.poll();
		if (state.phase == TouchEvent.TouchPhase.CANCEL || state.phase == TouchEvent.TouchPhase.UP)
		{
			finalized = true;
			return true;
		}
		return false;
	}

	public TouchEvent.TouchPhase getPhase()
	{
		return state.phase;
	}

	/**
	 * Don't use this unless you know what you're doing. It's public to shut up
	 * JavaDoc.
	 * 
	 * @param phase
	 */
	public void setPhaseInternal(TouchEvent.TouchPhase phase)
	{
		// This changes the current state in place and bypasses the queue, so the next dequeue
		// still overwrites it.
		this.state.phase = phase;
	}

	/**
	 * Don't use this unless you know what you're doing. It's public to shut up
	 * JavaDoc.
	 * 
	 * @param position
	 */
	public void setFakePosition(Point position)
	{
		this.state.position = position;
	}

	public Node getTouchedNode()
	{
		return touchedNode;
	}

	public void setTouchedNode(Node node)
	{
		this.touchedNode = node;
	}

	/**
	 * Returns the touch's position in the view's coordinates. It is treating
	 * this position in screen coordinates and will convert it to coordinates
	 * within the view provided. If an object is passed in, it will be filled
	 * with the new coordinate's information to save on allocations. The object
	 * will also be returned.
	 * 
	 * @param view View to convert to; if null is passed in this will be as if
	 *            the touch's position were returned directly.
	 * @param destination Point to hold the position in; if this is null a new
	 *            point will be created and returned.
	 * @return Point with position information.
	 */
	public Point getPositionInView(View view, Point destination)
	{
		// The touch position is converted from the key window to the view.
		return View.convertPoint(state.position, Director.getKeyWindow(), view, destination);
	}

	/**
	 * Returns the touch's previous position in the view's coordinates. It is
	 * treating the last position in the coordinates of the view's scene and will
	 * convert it to coordinates within the view provided. If an object is passed
	 * in, it will be filled with the new coordinate's information to save on
	 * allocations. The object will also be returned.
	 * 
	 * @param view View to convert to.
	 * @param destination Point to hold the position in; if this is null a new
	 *            point will be created and returned.
	 * @return Point with position information.
	 */
	public Point getPreviousPositionInView(View view, Point destination)
	{
		// The destination is converted from the view's scene, not the key window as in
		// getPositionInView, and view must not be null.
		if (destination == null)
			destination = new Point(previousState.position);
		return View.convertPoint(previousState.position, view.getScene(), view, destination);
	}

	/**
	 * Touch size in pixels. This value represents the size of the touch. On
	 * older devices it is a rough estimate scaled from the reported touch size.
	 * 
	 * @return The major size in pixels.
	 */
	public float getMajorSize()
	{
		return state.majorSize;
	}

	/**
	 * This is only usable for v9 and greater. Returns the minor size of the
	 * touch in pixels. On older android revisions this will simply return the
	 * same size that only estimates the touch area. Changes in this values
	 * represent the size changes in the touch from the center, in the
	 * "orientation" direction. An example would be when a person presses on the
	 * screen using different areas of their finger.
	 * <p>
	 * This value allows applications to better estimate the true area of a
	 * touch.
	 * 
	 * @return The minor size in pixels.
	 */
	public float getMinorSize()
	{
		return state.minorSize;
	}

	/**
	 * This is only usable for v9 and greater. Indicates the orientation of the
	 * touch where major is the size of the touch relative to the x-axis and the
	 * minor size is the size of the touch along the y-axis. The orientation is
	 * indicated in radians with a value between -PI/2 and PI/2 with
	 * counter-clockwise to be positive and clockwise to be negative.
	 * 
	 * @return The orientation in radians.
	 */
	public float getOrientation()
	{
		return state.orientation;
	}

	/**
	 * Calculates the bounds of the touch in screen coordinates. This will fill
	 * in the Rect passed in.
	 * 
	 * @param destination Rect to fill with the calculation. If this is null a
	 *            new Rect will be created.
	 * @return Bounds for a size normalized touch.
	 */
	public Rect calculateBounds(Rect destination)
	{
		if (destination == null)
			destination = new Rect();

		// Calculate the width and height of the bound box based on the
		// orientation
		float width, height;
		// A rotated ellipse's box is |cos|*minor + |sin|*major wide. With minor 10, major 20 and
		// orientation pi/2, the width is 20 and the height is 10.
		if (state.orientation != 0 && state.majorSize != state.minorSize)
		{
			// rotation transform is: x' = ax + by ; y' = cx + dy
			width = (float) (Math.abs(Math.cos(state.orientation)) * state.minorSize + Math.abs(Math
					.sin(state.orientation))
					* state.majorSize);
			height = (float) (Math.abs(Math.cos(state.orientation)) * state.majorSize + Math
					.abs(Math.sin(state.orientation)) * state.minorSize);
		}
		else
		{
			// If the shape is a circle and/or not rotated the bounds is same as
			// major and minor size.
			width = state.minorSize;
			height = state.majorSize;
		}

		// The box is centred on the touch position.
		destination.set(state.position.x - width / 2.0f, state.position.y - height / 2.0f, width, height);

		return destination;
	}

	/**
	 * Calculates the bounds of the touch in view coordinates. This will fill in
	 * the Rect passed in. It is identical to
	 * {@link #calculateBounds(Rect)
	 * calculateBounds(Rect)} except that it also converts coordinates from
	 * screen coordinates to view coordinates.
	 * 
	 * @param view View to convert to; if null is passed in this will be the
	 *            same as calculateBounds(Rect)
	 * @param destination Rect to fill with the calculation. If this is null a
	 *            new Rect will be created.
	 * @return Converted bounds.
	 */
	public Rect calculateBoundsInView(View view, Rect destination)
	{
		if (destination == null)
			destination = new Rect();
		destination = calculateBounds(destination);
		return View.convertRect(destination, Director.getKeyWindow(), view, destination);
	}
}
