/*
 * Exposes scale factors on three axes, read one at a time and set together in one call.
 */
package com.welronix.ui.interfaces;

/**
 * An object with scale factors on three axes (Scale3DAction animates it).
 */
public interface Scalable3D {
	public float getScaleX();

	public float getScaleY();

	public float getScaleZ();

	public void setScale(float scaleX, float scaleY, float scaleZ);
}
