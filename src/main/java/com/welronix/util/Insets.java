/*
 * Holds four public edge distances, given to the constructor and printed in the order top, left,
 * bottom, right.
 */
package com.welronix.util;

/** Edge insets (distances in from each edge), public floats. */
public class Insets {
	public float top, left, bottom, right;

	public Insets() {
	}

	public Insets(float top, float left, float bottom, float right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/** The "{top, left, bottom, right}" form that Dictionary parses. */
	@Override
	public String toString() {
		return "{" + top + ", " + left + ", " + bottom + ", " + right + "}";
	}
}
