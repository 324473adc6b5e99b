/*
 * Follows a single touch from touchBegan to touchEnded or touchCanceled and folds the pressed,
 * disabled and selected flags into one state number. Subclasses redraw from that number through
 * stateChanged. Every flag setter records getState before the change and calls changedState after
 * it, so stateChanged fires only when the combined number actually differs. A release while
 * pressed plays the sound, logs the tap and then calls click, which subclasses extend. T is the
 * concrete subclass, so listeners receive it with its own type.
 */
package com.welronix.ui.control;

import com.welronix.system.analytics.Analytics;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.View;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

import java.util.ArrayList;

/**
 * Base of the buttons: follows one touch through the button's states, plays the click sound, logs the tap and tells
 * its listeners when it is clicked.
 * <p>
 * The state passed to {@link #stateChanged(int, int)} and returned by {@link #getState()} is 0 normal, 2 pressed,
 * 3 disabled, plus the bit 4 while selected (so 6 is selected and pressed, 7 selected and disabled).
 * <p>
 * A tap is a touch that is released while the button shows the pressed state; the touch may wander up to half the
 * button's smaller side outside it and come back. A tap plays the click sound, logs "Button Tapped" with the
 * identifier given to {@link #logEventOnTap(String)} (or {@link #defaultAnalyticsIdentifier()}), then calls
 * {@link #click()}.
 */
public abstract class AbstractButton<T extends AbstractButton<T>> extends View {
	/**
	 * What a click does to the selected state: nothing, select, or toggle.
	 */
	public enum Behavior {
		PUSH_BUTTON, RADIO, SWITCH
	}

	public interface Listener<T extends AbstractButton<T>> {
		public void buttonClicked(T button);
	}

	private static final int STATE_PRESSED = 2;
	private static final int STATE_DISABLED = 3;
	private static final int STATE_SELECTED_BIT = 4;

	private ArrayList<Listener<T>> listeners = new ArrayList<Listener<T>>();
	private Behavior behavior = Behavior.PUSH_BUTTON;
	private SoundEffect clickSound;
	private String analyticsIdentifier;
	/**
	 * pressed is true only while the tracked touch is inside the button's area plus its slop, not
	 * merely while a finger is down.
	 */
	private boolean pressed, disabled, selected;
	/**
	 * The one touch being followed, or null when idle; a second touch is claimed by touchBegan but
	 * then refused by the other handlers.
	 */
	private Touch trackedTouch;
	/** The text given to setTitle; subclasses show it. */
	protected String title;
	/**
	 * Scratch point that isInside reuses on every touch move.
	 */
	private Point tmpPoint = new Point();

	public AbstractButton() {
	}

	public void addListener(Listener<T> listener) {
		listeners.add(listener);
	}

	public void setBehavior(Behavior behavior) {
		this.behavior = behavior;
	}

	/** The sound played on a tap; null for none. */
	public void setClickSound(SoundEffect sound) {
		clickSound = sound;
	}

	/** The identifier logged with "Button Tapped" when the button is tapped. */
	public void logEventOnTap(String identifier) {
		analyticsIdentifier = identifier;
	}

	/** The identifier logged on a tap when logEventOnTap was not called; null logs nothing. */
	protected String defaultAnalyticsIdentifier() {
		return null;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getState() {
		// Disabled takes precedence over pressed, and the selected bit is added on top; for
		// example, selected and pressed give 2 | 4 = 6.
		return (disabled ? STATE_DISABLED : pressed ? STATE_PRESSED : 0) | (selected ? STATE_SELECTED_BIT : 0);
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		int oldState = getState();
		this.selected = selected;
		changedState(oldState);
	}

	public void setDisabled(boolean disabled) {
		int oldState = getState();
		this.disabled = disabled;
		if (disabled) {
			// Dropping the touch makes the handlers refuse its later moves and its end, so a touch
			// already in progress cannot click a button that was disabled under it.
			pressed = false;
			trackedTouch = null;
		}
		changedState(oldState);
	}

	private void setPressed(boolean pressed) {
		int oldState = getState();
		this.pressed = pressed;
		changedState(oldState);
	}

	private void changedState(int oldState) {
		int newState = getState();
		if (newState != oldState) {
			stateChanged(oldState, newState);
		}
	}

	/**
	 * Called after the state changed from oldState to newState.
	 */
	protected void stateChanged(int oldState, int newState) {
	}

	/**
	 * Clicks the button: applies the behaviour to the selected state and tells the listeners.
	 * 
	 * @return false if the button is disabled, true otherwise
	 */
	@SuppressWarnings("unchecked")
	public boolean click() {
		if (disabled) {
			return false;
		}
		if (behavior == Behavior.SWITCH) {
			setSelected(!selected);
		} else if (behavior == Behavior.RADIO) {
			setSelected(true);
		}
		// A copy, so a listener may add or remove listeners.
		for (Listener<T> listener : new ArrayList<Listener<T>>(listeners)) {
			// The cast is correct as long as each subclass passes itself as T.
			listener.buttonClicked((T) this);
		}
		return true;
	}

	private boolean isInside(Touch touch) {
		Point p = touch.getPositionInView(this, tmpPoint);
		// Example: a 100 by 40 button has a slop of 20, so it stays pressed for x from -20 to 120
		// and y from -20 to 60.
		float slop = Math.min(getWidth(), getHeight()) * 0.5f;
		return p.x >= -slop && p.y >= -slop && p.x <= getWidth() + slop && p.y <= getHeight() + slop;
	}

	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		if (disabled) {
			return false;
		}
		// While another touch is being followed, the new touch is still claimed but does not
		// change the state.
		if (trackedTouch == null) {
			trackedTouch = touch;
			setPressed(true);
		}
		return true;
	}

	@Override
	public boolean touchMoved(Touch touch, TouchEvent event) {
		if (touch != trackedTouch) {
			return false;
		}
		setPressed(isInside(touch));
		return true;
	}

	@Override
	public boolean touchEnded(Touch touch, TouchEvent event) {
		if (touch != trackedTouch) {
			return false;
		}
		trackedTouch = null;
		// pressed is read before setPressed(false) clears it; a touch released outside the slop
		// area ends with pressed false and produces no click.
		boolean tapped = pressed;
		setPressed(false);
		if (tapped) {
			if (clickSound != null) {
				clickSound.play();
			}
			String identifier = analyticsIdentifier != null ? analyticsIdentifier : defaultAnalyticsIdentifier();
			if (identifier != null) {
				Analytics.logEvent("Button Tapped", identifier, "identifier");
			}
			// Listeners run last, after the sound and the analytics event.
			click();
		}
		return true;
	}

	@Override
	public boolean touchCanceled(Touch touch, TouchEvent event) {
		if (touch != trackedTouch) {
			return false;
		}
		trackedTouch = null;
		// A cancelled touch never clicks, even if it was inside the button.
		setPressed(false);
		return true;
	}
}
