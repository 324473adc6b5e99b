/*
 * Counts passes of one inner action within a total of inner duration × count, carrying time left
 * over from a finished pass into the next.
 */
package com.welronix.ui.action;

/** Plays an action a given number of times, rewinding it between passes. */
public class RepeatAction extends DurationAction {
	private DurationAction action;
	private final int count;
	private int pass;

	public RepeatAction(DurationAction action, int count) {
		super(action.getDuration() * count);
		this.action = action;
		this.count = count;
	}

	@Override
	void step(float dt, boolean atEnd) {
		elapsed = atEnd ? duration : elapsed + dt;
		while (pass < count) {
			float remaining = action.getDuration() - action.getElapsed();
			// Example: inner 1 s at 0.8 s, count 3, dt 0.5: the pass is finished, dt becomes 0.3,
			// and the next pass begins after a rewind and is updated by 0.3.
			if (atEnd || dt >= remaining) {
				action.finish();
				dt -= remaining;
			} else {
				action.update(dt);
				if (!action.isDone()) {
					return;
				}
				dt = 0;
			}
			// No rewind after the last pass, so the inner action stays in its end state.
			if (++pass < count) {
				action.rewind();
			}
		}
		elapsed = duration;
		setDone();
	}

	@Override
	public void rewind() {
		super.rewind();
		pass = 0;
		action.rewind();
	}

	@Override
	public Action deepCopy() {
		RepeatAction copy = (RepeatAction) super.deepCopy();
		copy.action = (DurationAction) action.deepCopy();
		return copy.action == null ? null : copy;
	}
}
