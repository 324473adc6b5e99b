/*
 * Base for instant actions whose duration and elapsed time are both 0. Containers see no remaining
 * time, so they finish such an action in the same update that reaches it, and Action.finish plays
 * it by calling update(0). The nested classes wrap single changes: enabling interaction,
 * visibility, popping the key window's scene and detaching a view from its parent.
 */
package com.welronix.ui.action;

import com.welronix.ui.Director;
import com.welronix.ui.View;

/** An instant action: doAction() runs once, on the action's first update, and the action is then done. */
public abstract class CommonAction extends Action {
	public CommonAction() {
	}

	/** The work of the action; runs once. */
	protected abstract void doAction();

	@Override
	public void update(float dt) {
		// Once done, further updates do nothing; rewind is needed to run the work again.
		if (!isDone()) {
			// Marked done first, so work that finishes or removes the enclosing actions cannot run it twice.
			setDone();
			doAction();
		}
	}

	@Override
	public float getDuration() {
		return 0;
	}

	@Override
	public float getElapsed() {
		return 0;
	}

	/** Turns interaction of a view on or off. */
	public static class ChangeEnabledAction extends CommonAction {
		private final View view;
		private final boolean enabled;

		public ChangeEnabledAction(View view, boolean enabled) {
			this.view = view;
			this.enabled = enabled;
		}

		@Override
		protected void doAction() {
			view.setInteractionEnabled(enabled);
		}
	}

	/** Shows or hides a view. */
	public static class ChangeVisibilityAction extends CommonAction {
		private final View view;
		private final boolean visible;

		public ChangeVisibilityAction(View view, boolean visible) {
			this.view = view;
			this.visible = visible;
		}

		@Override
		protected void doAction() {
			view.setVisible(visible);
		}
	}

	/** Pops the current scene of the key window. */
	public static class PushPopSceneAction extends CommonAction {
		public PushPopSceneAction() {
		}

		@Override
		protected void doAction() {
			Director.getKeyWindow().popScene();
		}
	}

	/** Detaches a view from its parent. */
	public static class RemoveFromParentAction extends CommonAction {
		private final View view;

		public RemoveFromParentAction(View view) {
			this.view = view;
		}

		@Override
		protected void doAction() {
			view.removeFromParent();
		}
	}
}
