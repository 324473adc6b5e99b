/*
 * Holds duration and elapsed time for timed actions and turns both update and finish into one step
 * call. update tells step whether this dt reaches the duration; finish passes exactly the time
 * left with atEnd set, so subclasses only implement step.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

/**
 * An action with a fixed duration. Elapsed time runs from 0 to the duration; the step that reaches
 * the duration lands exactly on it and marks the action done.
 */
public abstract class DurationAction extends Action {
	float duration;
	float elapsed;

	DurationAction() {
	}

	DurationAction(float duration) {
		this.duration = duration;
	}

	@Override
	public float getDuration() {
		return duration;
	}

	@Override
	public float getElapsed() {
		return elapsed;
	}

	@Override
	public void update(float dt) {
		if (!isDone()) {
			// Example: duration 1, elapsed 0.7, dt 0.4: 1.1 ≥ 1, so step sees atEnd and must leave
			// itself done.
			step(dt, elapsed + dt >= duration);
		}
	}

	@Override
	public void finish() {
		if (!isDone()) {
			// A fresh 2 s action finishes through step(2, true).
			step(duration - elapsed, true);
		}
	}

	/**
	 * Moves the action on by dt seconds. When atEnd is true this step reaches the duration, and the
	 * action must leave itself in its end state and done.
	 */
	abstract void step(float dt, boolean atEnd);

	@Override
	public void rewind() {
		super.rewind();
		elapsed = 0;
	}

	@Override
	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		// These keys follow the done flag written by Action; initWithStateLoader reads the same
		// keys back.
		super.saveState(stateSaver);
		stateSaver.putFloat("duration", duration);
		stateSaver.putFloat("elapsed", elapsed);
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		duration = stateLoader.getFloat("duration");
		elapsed = stateLoader.getFloat("elapsed");
	}
}
