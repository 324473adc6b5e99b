/*
 * Node base class for drawable content; a subclass with nothing to draw overrides getHasContent to
 * return false.
 */
package com.welronix.ui;

/**
 * A node that can be drawn as a child of a View (View is the one every game view extends).
 */
public abstract class AbstractRenderableNode extends Node {
	/**
	 * @return false if this node has nothing of its own to draw, so render() skips its doRender
	 *         step; its children are drawn either way
	 */
	public boolean getHasContent() {
		return true;
	}
}
