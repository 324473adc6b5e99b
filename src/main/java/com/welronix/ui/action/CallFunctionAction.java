/*
 * Wraps a Runnable as an instant action, so a callback can sit inside sequences and runner queues
 * and run when its turn comes.
 */
package com.welronix.ui.action;

/** An instant action that calls a Runnable once. */
public class CallFunctionAction extends CommonAction {
	private final Runnable runnable;

	public CallFunctionAction(Runnable runnable) {
		this.runnable = runnable;
	}

	@Override
	protected void doAction() {
		runnable.run();
	}
}
