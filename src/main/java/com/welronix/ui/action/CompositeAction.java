/*
 * Steps several child actions with the same dt in each update. A child whose remaining time fits
 * in dt is finished rather than updated, so it lands exactly on its end state, and the composite
 * is done only when every child is.
 */
package com.welronix.ui.action;

import java.util.ArrayList;
import java.util.List;

/** Runs its actions together; its duration is the longest of theirs, and it is done when they all are. */
public class CompositeAction extends DurationAction {
	private List<Action> actions = new ArrayList<Action>();

	public CompositeAction() {
	}

	public CompositeAction(Action... actions) {
		for (Action action : actions) {
			add(action);
		}
	}

	public CompositeAction(List<? extends Action> actions) {
		for (Action action : actions) {
			add(action);
		}
	}

	/** Adds an action that runs alongside the others. */
	public void add(Action action) {
		actions.add(action);
		// The duration only grows as children are added: children of 1 s and 2 s give 2 s.
		duration = Math.max(duration, action.getDuration());
	}

	@Override
	void step(float dt, boolean atEnd) {
		elapsed = atEnd ? duration : elapsed + dt;
		boolean allDone = true;
		for (int i = 0; i < actions.size(); i++) {
			Action action = actions.get(i);
			if (!action.isDone()) {
				// Example: fresh children of 1 s and 2 s, dt 1.5: the first is finished, the
				// second is updated to 1.5 s, so the composite keeps running.
				if (atEnd || dt >= action.getDuration() - action.getElapsed()) {
					action.finish();
				} else {
					action.update(dt);
				}
				allDone &= action.isDone();
			}
		}
		if (allDone) {
			elapsed = duration;
			setDone();
		}
	}

	@Override
	public void rewind() {
		super.rewind();
		for (Action action : actions) {
			action.rewind();
		}
	}

	@Override
	public Action deepCopy() {
		CompositeAction copy = (CompositeAction) super.deepCopy();
		copy.actions = SequenceAction.copyAll(actions);
		// Null when a child cannot be copied, as copyAll reports.
		return copy.actions == null ? null : copy;
	}
}
