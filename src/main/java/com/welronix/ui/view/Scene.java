/*
 * Defines the root view of one screen, sized to the layout area when it is created. Its handler
 * list is an IterableList, so handlers may be added or removed while the window walks it.
 * becomeKeyScene and resignKeyScene turn key delivery on and off through the window the scene is
 * in. The four appear/disappear hooks are empty for subclasses to override. Each window method is
 * reached only while the scene is attached; detached scenes do nothing.
 */
package com.welronix.ui.view;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.ui.event.EventHandler;
import com.welronix.util.IterableList;

/**
 * The root view of one screen. A Window keeps a stack of scenes and shows the top one; the scene
 * gets the appear/disappear callbacks around each change and has its own event handlers, which the
 * window asks after its own.
 */
public class Scene extends View {
	private final IterableList<EventHandler> eventHandlers = new IterableList<EventHandler>(EventHandler.class);

	/** A scene covers the layout area (Director.nominalScreenSize). */
	public Scene() {
		// The size is read once here; a later change of the nominal size does not resize an
		// existing scene.
		setSize(Director.nominalScreenSize.width, Director.nominalScreenSize.height);
	}

	public void addEventHandler(EventHandler handler) {
		eventHandlers.add(handler);
	}

	public boolean removeEventHandler(EventHandler handler) {
		return eventHandlers.remove(handler);
	}

	/** The handlers in the order added; the window asks the last one first. */
	public IterableList<EventHandler> getEventHandlers() {
		return eventHandlers;
	}

	/**
	 * Pops the scene stack of the window this scene is in (popping the last scene ends the
	 * application).
	 * 
	 * @return false if this scene is not in a window
	 */
	public boolean popScene() {
		Window window = getWindow();
		if (window == null) {
			return false;
		}
		window.popScene();
		return true;
	}

	/** Called by the window when this scene becomes the current one: it receives the key events. */
	public void becomeKeyScene() {
		Window window = getWindow();
		if (window != null) {
			// Makes the scene itself the key event receiver.
			window.setSendKeyEvents(this, true);
		}
	}

	/** Called by the window when this scene stops being the current one. */
	public void resignKeyScene() {
		Window window = getWindow();
		if (window != null) {
			Node receiver = window.getCurrentKeyEventReceiver();
			// Key delivery is turned off only when the receiver is this scene or a view inside it,
			// so a receiver from another scene keeps its events.
			if (receiver != null && receiver.isDescendantOf(this)) {
				window.setSendKeyEvents(receiver, false);
			}
		}
	}

	public void sceneWillAppear(boolean animated) {
	}

	public void sceneDidAppear(boolean animated) {
	}

	public void sceneWillDisappear(boolean animated) {
	}

	public void sceneDidDisappear(boolean animated) {
	}
}
