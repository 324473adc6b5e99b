/*
 * Exposes a single opacity value that an animation reads and writes.
 */
package com.welronix.ui.interfaces;

/**
 * An object with an opacity 0..1 (FadeAction animates it).
 */
public interface Fadable {
	public float getOpacity();

	public void setOpacity(float opacity);
}
