/*
 * Implements EventHandler so that nothing is consumed unless a subclass overrides a hook.
 * touchEvent fans the event out by phase, and keyEvent reacts only to presses, first translating
 * the key code through KeyEvent.KEY_MAP so that several keys end up as back or menu. The unhandled
 * and joystick methods always decline, letting events pass on.
 */
package com.welronix.ui.event;

/**
 * An EventHandler that consumes nothing by default. touchEvent is split by the event's phase into
 * touchesBegan/Moved/Ended/Cancelled, and a pressed key into escapePressed (back, escape and the
 * keys KeyEvent.KEY_MAP folds onto back) or menuPressed; subclasses override those.
 */
public class EventHandlerAdapter implements EventHandler {
	public EventHandlerAdapter() {
	}

	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		switch (event.getPhase()) {
			case DOWN:
				return touchesBegan(touches, event);
			case MOVE:
				return touchesMoved(touches, event);
			case UP:
				return touchesEnded(touches, event);
			// Any phase other than DOWN, MOVE and UP is treated as a cancel.
			default:
				return touchesCancelled(touches, event);
		}
	}

	public boolean unhandledTouchEvent(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean keyEvent(KeyEvent event) {
		if (event.getPhase() == KeyEvent.Phase.PRESSED) {
			// The key's own code is the fallback when KEY_MAP has no entry for it, so unmapped
			// keys are compared as they are.
			int code = KeyEvent.KEY_MAP.get(event.getKeyCode(), event.getKeyCode());
			if (code == KeyEvent.KEY_BACK) {
				return escapePressed(event);
			}
			if (code == KeyEvent.KEY_MENU) {
				return menuPressed(event);
			}
		}
		return false;
	}

	public boolean unhandledKeyEvent(KeyEvent event) {
		return false;
	}

	public boolean joystickEvent(JoystickEvent event) {
		return false;
	}

	public boolean unhandledJoystickEvent(JoystickEvent event) {
		return false;
	}

	public boolean touchesBegan(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchesMoved(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchesEnded(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchesCancelled(Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean escapePressed(KeyEvent event) {
		return false;
	}

	public boolean menuPressed(KeyEvent event) {
		return false;
	}
}
