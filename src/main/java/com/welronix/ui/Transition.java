/*
 * Drives a timed switch between two scenes. start hosts both scenes as subviews sized to the
 * screen. update then turns elapsed frame time into a 0-to-1 progress for the subclass's
 * updateTransition and announces the end once through the notification center. setNeedsUpdates
 * brackets the animation, so update only does work while it runs.
 */
package com.welronix.ui;

import com.welronix.ui.view.Scene;
import com.welronix.util.NotificationCenter;

/**
 * An animated change from one scene to another. The window inserts it, gives it the out and in
 * scenes and calls start(); the transition takes both scenes as its subviews (out scene below),
 * animates over its duration through updateTransition, and posts "TransitionCompleted" with itself
 * as the object when done, after which the window puts the in scene in place.
 */
public abstract class Transition extends View {
	private Scene inScene, outScene;
	private final float duration;
	private float elapsed;
	private boolean running;

	/**
	 * @param duration
	 *            seconds
	 */
	protected Transition(float duration) {
		this.duration = duration;
	}

	public Scene getInScene() {
		return inScene;
	}

	public void setInScene(Scene scene) {
		inScene = scene;
	}

	public Scene getOutScene() {
		return outScene;
	}

	public void setOutScene(Scene scene) {
		outScene = scene;
	}

	/**
	 * Begins animating; the transition must already be in the window.
	 */
	public void start() {
		setSize(Director.screenSize.width, Director.screenSize.height);
		if (outScene != null) {
			addSubview(outScene);
		}
		if (inScene != null) {
			// Added after the out scene, so it is drawn on top of it.
			addSubview(inScene);
		}
		elapsed = 0;
		running = true;
		updateTransition(0);
		setNeedsUpdates(true);
	}

	@Override
	protected void update(float dt) {
		if (!running) {
			return;
		}
		elapsed += dt;
		// For example, duration 0.5 with frames of 0.2 gives 0.4, 0.8, then 1 (0.6 clamped). A
		// zero or negative duration finishes on the first frame.
		float progress = duration > 0 ? Math.min(1, elapsed / duration) : 1;
		updateTransition(progress);
		if (progress >= 1) {
			running = false;
			setNeedsUpdates(false);
			NotificationCenter.getDefaultCenter().postNotification("TransitionCompleted", this);
		}
	}

	/**
	 * Shows the state of the change at a point from 0 (only the out scene) to 1 (only the in
	 * scene), e.g. by moving or fading the two scenes.
	 */
	protected abstract void updateTransition(float progress);
}
