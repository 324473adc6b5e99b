/*
 * Fills its duration with nothing: each step only counts elapsed time, and the final step sets
 * elapsed to exactly duration and finishes.
 */
package com.welronix.ui.action;

/** Does nothing for the given number of seconds; mostly a delay inside a SequenceAction. */
public class WaitAction extends DurationAction {
	public WaitAction(float duration) {
		super(duration);
	}

	@Override
	void step(float dt, boolean atEnd) {
		if (atEnd) {
			elapsed = duration;
			setDone();
		} else {
			elapsed += dt;
		}
	}
}
