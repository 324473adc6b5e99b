/*
 * Mutable RGBA colour whose set returns this and whose toString prints "{r, g, b, a}", the
 * four-number form PropertyListFetcher reads.
 */
package com.welronix.util;

/** A colour with float components r, g, b, a in 0..1. */
public class RGBAColor {
	public float r, g, b, a;

	public RGBAColor() {
	}

	public RGBAColor(float r, float g, float b, float a) {
		set(r, g, b, a);
	}

	public RGBAColor set(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return this;
	}

	@Override
	public String toString() {
		return "{" + r + ", " + g + ", " + b + ", " + a + "}";
	}
}
