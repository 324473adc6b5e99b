/*
 * Maps AbstractButton's state numbers to sequence names in one loaded Animation and shows the
 * first name that exists in an embedded AnimationView. That view does not take touches, so the
 * button itself receives them. Loading a file sizes the button to the view; after that, each state
 * change only swaps the sequence. The title is written into the animation's key frames, and a
 * click can also call a method on a target object found by reflection.
 */
package com.welronix.ui.control;

import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationSequence.Property;
import com.welronix.ui.animation.AnimationUtils;
import com.welronix.ui.animation.AnimationView;
import com.welronix.util.Log;

import java.lang.reflect.Method;

/**
 * A button whose look is an animation file: an AnimationView plays the file's sequence for the current state.
 * <p>
 * Sequence names by state: "up" (normal), "down" (pressed), "disabled", "selected", "selectedDown" (selected and
 * pressed), "selectedDisabled". A missing one falls back like Button's images: selectedDown to selected, down, up;
 * selectedDisabled to selected, disabled, up; the others to up. The title goes to the TEXT of the view "title" in
 * every sequence, when the file has one.
 */
public class AnimationButton extends AbstractButton<AnimationButton> {
	/**
	 * Indexed by state number; the names are tried in order, so state 6 tries selectedDown,
	 * selected, down and then up.
	 */
	private static final String[][] SEQUENCES_FOR_STATE = { { "up" }, { "up" }, { "down", "up" }, { "disabled", "up" },
			{ "selected", "up" }, { "selected", "up" }, { "selectedDown", "selected", "down", "up" },
			{ "selectedDisabled", "selected", "disabled", "up" } };

	private Animation animation;
	private AnimationView animationView;
	private Object target;
	private String action;

	public AnimationButton(String animationFile) {
		animationView = new AnimationView();
		// Turned off so the animation view does not take the touches meant for the button.
		animationView.setInteractionEnabled(false);
		addSubview(animationView);
		setAnimationFile(animationFile);
	}

	/**
	 * Loads the animation file (the name as given, else with ".animation" appended) and sizes the button to its "up"
	 * sequence.
	 */
	public void setAnimationFile(String animationFile) {
		animation = Animation.load(animationFile, true);
		if (animation == null) {
			animation = Animation.load(animationFile + ".animation", true);
		}
		if (animation == null) {
			Log.w("AnimationButton: no animation %s", animationFile);
			// When no file loads, animation is null and the view is cleared; stateChanged and
			// setTitle then do nothing until a later file loads, and the button keeps its old
			// size.
			animationView.setSequence(null);
			return;
		}
		// A title set before this file was loaded is written into the new animation as well.
		if (title != null) {
			AnimationUtils.setPropertyInAllSequences(animation, "title", Property.TEXT, title);
		}
		animationView.setSequence(sequenceForState(getState()));
		animationView.setPosition(0, 0);
		animationView.sizeToFit();
		setSize(animationView.getWidth(), animationView.getHeight());
	}

	public Animation getAnimation() {
		return animation;
	}

	/**
	 * On each click the method of that name (a trailing ':' is dropped) is called on target, with the button as its
	 * argument when it takes one.
	 */
	public void setTarget(Object target, String action) {
		this.target = target;
		this.action = action;
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		if (title != null && animation != null) {
			AnimationUtils.setPropertyInAllSequences(animation, "title", Property.TEXT, title);
		}
	}

	private AnimationSequence sequenceForState(int state) {
		for (String name : SEQUENCES_FOR_STATE[state & 7]) {
			AnimationSequence sequence = animation.getSequence(name);
			if (sequence != null) {
				return sequence;
			}
		}
		// Null when none of the names exist, which clears the animation view.
		return null;
	}

	@Override
	protected void stateChanged(int oldState, int newState) {
		if (animation != null) {
			animationView.setSequence(sequenceForState(newState));
		}
	}

	@Override
	public boolean click() {
		if (!super.click()) {
			return false;
		}
		if (target != null && action != null) {
			invokeTarget();
		}
		return true;
	}

	private void invokeTarget() {
		String name = action.endsWith(":") ? action.substring(0, action.length() - 1) : action;
		// Searches declared methods from the target's class up through its superclasses, so
		// private and inherited methods are found; the first match ends the search even if calling
		// it fails.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				Class<?>[] parameters = method.getParameterTypes();
				// Accepts a method with no parameters, or with one parameter the button is an
				// instance of, such as onPlay(AnimationButton) or onPlay(Object).
				if (!method.getName().equals(name) || parameters.length > 1
						|| (parameters.length == 1 && !parameters[0].isInstance(this))) {
					continue;
				}
				try {
					// Needed so private or otherwise inaccessible methods can be invoked.
					method.setAccessible(true);
					method.invoke(target, parameters.length == 0 ? new Object[0] : new Object[] { this });
				} catch (Exception e) {
					Log.e("AnimationButton: calling %s on %s failed", e, name, target);
				}
				return;
			}
		}
		Log.w("AnimationButton: %s has no method %s", target, name);
	}
}
