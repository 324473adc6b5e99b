/*
 * Feeds its inner action the change in eased time rather than real time. Each step computes t =
 * elapsed / duration, maps it through the curve and updates the inner action by the gap between
 * that eased time and the inner action's own elapsed time. The last step finishes the inner action
 * so both end together.
 */
package com.welronix.ui.action;

/**
 * Plays a wrapped action over the same duration with its time remapped by an easing curve:
 * ease-in starts slowly and speeds up (t^2), ease-out starts fast and slows down (1 - (1 - t)^2).
 */
public class DistortTimeAction extends DurationAction {
	private DurationAction action;
	private final boolean easeIn;

	private DistortTimeAction(DurationAction action, boolean easeIn) {
		super(action.getDuration());
		this.action = action;
		this.easeIn = easeIn;
	}

	public static DistortTimeAction easeIn(DurationAction action) {
		return new DistortTimeAction(action, true);
	}

	public static DistortTimeAction easeOut(DurationAction action) {
		return new DistortTimeAction(action, false);
	}

	@Override
	void step(float dt, boolean atEnd) {
		if (!atEnd) {
			elapsed += dt;
			float t = elapsed / duration;
			// t·(2 − t) equals 1 − (1 − t)². Example: duration 2, ease-in, elapsed 1: t = 0.5,
			// eased time 0.25·2 = 0.5 s.
			float distorted = (easeIn ? t * t : t * (2 - t)) * duration;
			// The floor of 0 keeps the inner action from being given negative time.
			action.update(Math.max(0, distorted - action.getElapsed()));
			if (!action.isDone()) {
				return;
			}
		}
		action.finish();
		elapsed = duration;
		setDone();
	}

	@Override
	public void rewind() {
		super.rewind();
		action.rewind();
	}

	@Override
	public Action deepCopy() {
		DistortTimeAction copy = (DistortTimeAction) super.deepCopy();
		copy.action = (DurationAction) action.deepCopy();
		return copy.action == null ? null : copy;
	}
}
