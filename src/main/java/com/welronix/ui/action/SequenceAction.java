/*
 * Plays child actions in order, tracking the running child by index. Each step gives the running
 * child its time; a child whose remaining time fits is finished and the rest of dt moves on to the
 * next, so several short or instant children can complete in one update. copyAll is shared with
 * CompositeAction for deep copies.
 */
package com.welronix.ui.action;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its actions one after another; its duration is the sum of theirs. Time left over when one
 * action ends goes on to the next in the same update, so instant actions run on time.
 */
public class SequenceAction extends DurationAction {
	private List<Action> actions = new ArrayList<Action>();
	/**
	 * Index of the running child; every child before it is done.
	 */
	private int current;

	public SequenceAction() {
	}

	public SequenceAction(Action... actions) {
		for (Action action : actions) {
			add(action);
		}
	}

	public SequenceAction(List<? extends Action> actions) {
		for (Action action : actions) {
			add(action);
		}
	}

	/** Appends a step. */
	public void add(Action action) {
		actions.add(action);
		duration += action.getDuration();
	}

	@Override
	void step(float dt, boolean atEnd) {
		elapsed = atEnd ? duration : elapsed + dt;
		while (current < actions.size()) {
			Action action = actions.get(current);
			// A child that is already done is skipped without using any dt.
			if (!action.isDone()) {
				float remaining = action.getDuration() - action.getElapsed();
				// Example: children of 0.5 s, instant and 1 s, from the start with dt 0.7: the
				// first is finished and dt becomes 0.2; the instant one is finished with 0
				// remaining; the third is updated by 0.2.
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
			}
			current++;
		}
		elapsed = duration;
		setDone();
	}

	@Override
	public void rewind() {
		super.rewind();
		// Every child is rewound, not just those already played, so the sequence can restart from
		// any point.
		current = 0;
		for (Action action : actions) {
			action.rewind();
		}
	}

	@Override
	public Action deepCopy() {
		SequenceAction copy = (SequenceAction) super.deepCopy();
		copy.actions = copyAll(actions);
		return copy.actions == null ? null : copy;
	}

	/** Deep copies of the actions, or null if one of them cannot be copied. */
	static List<Action> copyAll(List<Action> actions) {
		List<Action> copies = new ArrayList<Action>(actions.size());
		for (Action action : actions) {
			Action copy = action.deepCopy();
			// One failed copy makes the whole result null, and the callers pass that null on.
			if (copy == null) {
				return null;
			}
			copies.add(copy);
		}
		return copies;
	}
}
