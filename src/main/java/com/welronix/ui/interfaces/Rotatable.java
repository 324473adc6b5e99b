/*
 * Exposes a single rotation angle that an animation reads and writes.
 */
package com.welronix.ui.interfaces;

/**
 * An object with a rotation in radians (RotationAction animates it).
 */
public interface Rotatable {
	public float getRotation();

	public void setRotation(float rotation);
}
