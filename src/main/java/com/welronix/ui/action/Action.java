/*
 * Defines the contract every action follows: an owner calls update(dt) until isDone(), may call
 * finish() to jump to the end state, and calls rewind() to run it again. finish uses getDuration
 * and getElapsed to play exactly the time left. Saved state here is only the done flag; subclasses
 * add their own keys after calling super.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

/**
 * Base of the action system: a time-based change applied to a target. An action is attached to a
 * View (View.addAction) or queued on an ActionRunner, and is stepped with update(dt) until isDone().
 * Nothing else starts it: an action prepares itself on its first update.
 */
public abstract class Action implements PLSavable, Cloneable {
	private boolean done;

	public Action() {
	}

	/** Advances the action by dt seconds. */
	public abstract void update(float dt);

	/** Total length in seconds. */
	public abstract float getDuration();

	/** Seconds already played. */
	public abstract float getElapsed();

	public boolean isDone() {
		return done;
	}

	/** Marks the action finished; its owner drops it after this update. */
	protected void setDone() {
		done = true;
	}

	/** Resets the action to its start so it can run again. */
	public void rewind() {
		done = false;
	}

	/** Jumps to the end state at once: plays the remaining time in one step and marks the action done. */
	public void finish() {
		// A done action is skipped, so a second finish never replays time.
		if (!isDone()) {
			update(getDuration() - getElapsed());
			// Set again because an update of the remaining time need not mark every action done;
			// after finish, isDone() is always true.
			setDone();
		}
	}

	/** A copy of this action in its current state that can run independently of it. */
	public Action deepCopy() {
		try {
			// Action implements Cloneable, so this is Object.clone, a shallow field copy;
			// subclasses that hold arrays, lists or child actions replace them in their own
			// deepCopy.
			return (Action) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public void saveState(PLStateSaver stateSaver) throws StateSaverException {
		stateSaver.putBoolean("done", done);
	}

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
		done = stateLoader.getBoolean("done");
	}
}
