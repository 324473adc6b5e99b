/*
 * Gives an animation read and write access to a tint and an opacity, with all four channels set in
 * one call.
 */
package com.welronix.ui.interfaces;

/**
 * An object with an RGB colour and an opacity, each 0..1 (ColorAction animates it).
 */
public interface Colorable {
	public float getRed();

	public float getGreen();

	public float getBlue();

	public float getOpacity();

	public void setColor(float r, float g, float b, float a);
}
