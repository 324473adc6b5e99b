/*
 * Gives every scene-graph node its defaults: no area for hit testing, no exclusive touches, events
 * left unconsumed and no per-frame work. Subclasses override the entry points they handle.
 * updateTree is this node's step in the frame walk, and in its base form it only calls update when
 * needsUpdates allows.
 */
package com.welronix.ui;

import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;

/**
 * Base of everything in the scene graph: a node with a parent, an interaction flag, the three event
 * entry points that Event.dispatch calls, a per-frame update hook and render().
 * <p>
 * Each frame the Director walks the key window's tree on the frame thread: every node steps its
 * actions, then gets update(dt) when needsUpdates() answers true, then its children do the same (a
 * scene gets its update first, and the time it hands to View's update steps the rest); afterwards the
 * window is rendered.
 */
public abstract class Node {
	/** The container this node belongs to; set by View when it adds or removes the node. */
	Node parent;
	/**
	 * Node itself never reads this flag. The skipping is left to the code that calls
	 * isInteractionEnabled.
	 */
	private boolean interactionEnabled = true;
	/** On by default: scenes and views that override update() get it without asking. */
	private boolean needsUpdates = true;

	/**
	 * @return the container node, or null while detached
	 */
	public Node getParentNode() {
		return parent;
	}

	/**
	 * @return true if this node is the given node or lies somewhere below it
	 */
	public boolean isDescendantOf(Node node) {
		// The walk up the parent links starts with this node itself, so a node counts as its own
		// descendant. A null argument always gives false.
		for (Node n = this; n != null; n = n.parent) {
			if (n == node) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finds the topmost node under a point given in this node's own coordinates. A node without
	 * geometry has no area, so the base answers null.
	 */
	public Node hitTest(float x, float y) {
		return null;
	}

	/**
	 * An exclusive node owns a multi-touch alone: while it holds a touch no other node gets new
	 * touches, and it gets none while another node holds one.
	 */
	public boolean isExclusiveForTouch(Touch touch) {
		// Because this answers false, a plain node never blocks other nodes' touches.
		return false;
	}

	public boolean isInteractionEnabled() {
		return interactionEnabled;
	}

	/**
	 * A node with interaction disabled, and everything below it, is skipped by hit testing and by
	 * the window's key event chain.
	 */
	public void setInteractionEnabled(boolean enabled) {
		interactionEnabled = enabled;
	}

	/**
	 * Entry point for touches bound to this node. Returns true if they were consumed.
	 */
	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		return false;
	}

	/**
	 * Entry point for key events sent to this node. Returns true if the event was consumed.
	 */
	public boolean keyEvent(KeyEvent event) {
		return false;
	}

	/**
	 * Entry point for joystick events sent to this node. Returns true if the event was consumed.
	 */
	public boolean joystickEvent(JoystickEvent event) {
		return false;
	}

	/**
	 * Asked every frame; update(float) is called only while this answers true. Subclasses may
	 * answer from their own state and combine it with this value.
	 */
	protected boolean needsUpdates() {
		return needsUpdates;
	}

	/**
	 * Opts this node in or out of the per-frame update(float) calls.
	 */
	public void setNeedsUpdates(boolean needsUpdates) {
		// updateTree asks again on every walk, so the change takes effect from the next frame.
		this.needsUpdates = needsUpdates;
	}

	/**
	 * Per-frame tick on the frame thread, dt in seconds. Only called while needsUpdates() is true.
	 */
	protected void update(float dt) {
	}

	/**
	 * Marks that the geometry changed and the node's transform has to be rebuilt.
	 */
	protected void setTransformNeedsApply(boolean needsApply) {
	}

	/**
	 * Draws this node (and what it contains) with GLBridge.gl on the renderer thread.
	 */
	public abstract void render();

	/**
	 * One frame of the tree walk: this node's own work, then its update. View extends it with
	 * actions and children.
	 */
	void updateTree(float dt) {
		// Asking through the overridable method rather than the field lets a subclass's own answer
		// decide whether update runs.
		if (needsUpdates()) {
			update(dt);
		}
	}
}
