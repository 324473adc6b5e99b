/*
 * Plays queued actions strictly one after another on a view. A private driver action attached to
 * the view receives each frame's dt and passes it to run, which steps only the head of the queue.
 * run checks the node field on every pass, so detaching the runner stops stepping even within a
 * frame. finishToNextBreakPoint, also reached when the driver itself is finished, jumps queued
 * actions to their end states.
 */
package com.welronix.ui.action;

import com.welronix.ui.View;

import java.util.LinkedList;

/**
 * A queue of actions played one at a time, in the order they were added, for the view it is added
 * to. The runner steps its queue from an action attached to that view, so the queue pauses while
 * the runner is removed from its view and resumes when it is added again.
 */
public class ActionRunner {
	private final LinkedList<Action> queue = new LinkedList<Action>();
	private final boolean eachActionIsBreakPoint;
	private View node;

	/** Attached to the node's actions; steps the queue. It is never done. */
	private final Action driver = new Action() {
		private float elapsed;

		@Override
		public void update(float dt) {
			elapsed += dt;
			run(dt);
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
			finishToNextBreakPoint();
		}
	};

	/**
	 * @param eachActionIsBreakPoint true if finishToNextBreakPoint stops after the running action;
	 * false if it finishes everything queued
	 */
	public ActionRunner(boolean eachActionIsBreakPoint) {
		this.eachActionIsBreakPoint = eachActionIsBreakPoint;
	}

	/** Queues an action; it starts when the ones queued before it have finished. */
	public void addAction(Action action) {
		queue.add(action);
	}

	/** Queues a Runnable, called when the actions queued before it have finished. */
	public void addRunnableAction(Runnable runnable) {
		addAction(new CallFunctionAction(runnable));
	}

	/** Lets the view drive this runner from its actions each frame. */
	public void addToNode(View node) {
		// Detaching first means the driver is never on two views at once, so the queue is stepped
		// once per frame.
		removeFromNode();
		this.node = node;
		node.addAction(driver);
	}

	/** Detaches the runner from its view; queued actions wait until it is added again. */
	public void removeFromNode() {
		if (node != null) {
			node.removeAction(driver);
			node = null;
		}
	}

	/** Finishes the running action at once and, unless each action is a break point, everything queued behind it. */
	public void finishToNextBreakPoint() {
		while (!queue.isEmpty()) {
			// Removed before it is finished, so a callback that calls back into this method does
			// not reach the same action again.
			queue.removeFirst().finish();
			if (eachActionIsBreakPoint) {
				break;
			}
		}
	}

	private void run(float dt) {
		// Time left over when an action ends goes on to the next one in the same frame.
		while (!queue.isEmpty() && node != null) {
			Action action = queue.getFirst();
			if (!action.isDone()) {
				float remaining = action.getDuration() - action.getElapsed();
				if (dt >= remaining) {
					action.finish();
					dt -= remaining;
				} else {
					action.update(dt);
					if (!action.isDone()) {
						return;
					}
					// An update that ends the action uses up the whole dt, since how much of it
					// was consumed is not known.
					dt = 0;
				}
			}
			// Removing this object rather than the head leaves the queue unchanged if the action's
			// own work already dropped it.
			queue.remove(action);
		}
	}
}
