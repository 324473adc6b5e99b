/*
 * Loops one inner action without end: each update adds dt to a running total, finishes and rewinds
 * the inner action as many times as dt covers, then updates it with the rest.
 */
package com.welronix.ui.action;

/** Plays an action over and over; it is never done unless finished, which completes the current pass. */
public class RepeatForeverAction extends Action {
	private DurationAction action;
	private float elapsed;

	public RepeatForeverAction(DurationAction action) {
		this.action = action;
	}

	@Override
	public void update(float dt) {
		if (isDone()) {
			return;
		}
		elapsed += dt;
		float remaining = action.getDuration() - action.getElapsed();
		// A pass that ends inside this step is completed, and the time left over starts the next one.
		while (dt >= remaining && action.getDuration() > 0) {
			action.finish();
			action.rewind();
			dt -= remaining;
			remaining = action.getDuration();
		}
		action.update(dt);
		if (action.isDone()) {
			// Rewound at once so the next update starts a new pass.
			action.rewind();
		}
	}

	@Override
	public float getDuration() {
		return Float.POSITIVE_INFINITY;
	}

	@Override
	public float getElapsed() {
		return elapsed;
	}

	@Override
	public void finish() {
		if (!isDone()) {
			// Completes only the running pass and leaves the inner action in its end state.
			action.finish();
			setDone();
		}
	}

	@Override
	public void rewind() {
		super.rewind();
		elapsed = 0;
		action.rewind();
	}

	@Override
	public Action deepCopy() {
		RepeatForeverAction copy = (RepeatForeverAction) super.deepCopy();
		copy.action = (DurationAction) action.deepCopy();
		return copy.action == null ? null : copy;
	}
}
