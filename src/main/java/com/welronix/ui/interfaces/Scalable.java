/*
 * Exposes x and y scale factors, which can be set through a one-argument setScale, a two-argument
 * setScale, or setScaleY alone.
 */
package com.welronix.ui.interfaces;

/**
 * An object with separate horizontal and vertical scale factors (ScaleAction animates it).
 */
public interface Scalable {
	public float getScaleX();

	public float getScaleY();

	public void setScale(float scale);

	public void setScale(float scaleX, float scaleY);

	public void setScaleY(float scaleY);
}
