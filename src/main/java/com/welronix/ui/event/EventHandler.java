/*
 * Declares the pre-node and post-node hooks a Window or Scene asks for touches, keys and joystick
 * input; paired methods split first chance from leftover handling.
 */
package com.welronix.ui.event;

/**
 * A responder registered on a Window or a Scene. The window asks its handlers (last added first)
 * before any node, and again through the unhandled* methods for what no node consumed. Each method
 * returns true to consume the event.
 */
public interface EventHandler {
	public boolean touchEvent(Touch[] touches, TouchEvent event);

	public boolean unhandledTouchEvent(Touch[] touches, TouchEvent event);

	public boolean keyEvent(KeyEvent event);

	public boolean unhandledKeyEvent(KeyEvent event);

	public boolean joystickEvent(JoystickEvent event);

	public boolean unhandledJoystickEvent(JoystickEvent event);
}
