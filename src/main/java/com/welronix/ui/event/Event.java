/*
 * Base of queued input events: it holds the event's time and lets each kind route itself to a
 * node's entry point through dispatch.
 */
package com.welronix.ui.event;

import com.welronix.ui.Node;

/**
 * An input event queued by the Director and delivered to a node on the frame thread.
 */
public abstract class Event {
	private long timestamp;

	public Event(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The time of the event in milliseconds of SystemClock.uptimeMillis.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Delivers this event to the node's matching entry point (touchEvent, keyEvent, joystickEvent).
	 * 
	 * @return true if the node consumed the event
	 */
	public abstract boolean dispatch(Node node);
}
