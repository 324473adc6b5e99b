/*
 * Binds a view identifier and a view type to one Animation and registers itself with that
 * animation when it is constructed. Sequences and views only read the identifier and type. Package
 * code may change them through the primitive setters, which leaves the animation to keep its own
 * records consistent.
 */
package com.welronix.ui.animation;

/**
 * Describes one animated view of an Animation: its identifier and the kind of view that shows it. The sequences of the
 * animation key their frames by these objects.
 */
public class AnimatedViewInfo {
	/**
	 * The kind of view. Animation files store the ordinal ("type" of a view): 0 sprite (ImageView), 1 label (Label),
	 * 2 nested animation (AnimationView), 3 custom (made by the AnimationView's delegate).
	 */
	public enum Type {
		SPRITE, LABEL, ANIMATION_VIEW, CUSTOM
	}

	private Animation animation;
	private String identifier;
	private Type type;

	/**
	 * Creates the view info and adds it to the animation.
	 */
	public AnimatedViewInfo(Animation animation, String identifier, Type type) {
		this.animation = animation;
		this.identifier = identifier;
		this.type = type;
		// Because of this line, creating an instance is enough to change the animation's list of
		// views.
		animation.addView(this);
	}

	/**
	 * Creates a view info with the same identifier and type in another animation (and adds it there).
	 */
	public AnimatedViewInfo copyForAnimation(Animation animation) {
		// The copy is a separate object registered in the other animation, so later changes to one
		// do not reach the other.
		return new AnimatedViewInfo(animation, identifier, type);
	}

	public Animation getAnimation() {
		return animation;
	}

	public String getIdentifier() {
		return identifier;
	}

	public Type getType() {
		return type;
	}

	/** Only for Animation, which keeps its map of identifiers in step. */
	void setPrimitiveIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/** Only for Animation, which tells its sequences. */
	void setPrimitiveType(Type type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// Gives text such as "title (LABEL)" for logs and debugging.
		return identifier + " (" + type + ")";
	}
}
