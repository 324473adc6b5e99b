/*
 * Mutable float rectangle with chained set, copies of its origin and size, a half-open hit test
 * and a string form that PropertyListFetcher reads back.
 */
package com.welronix.util;

/** A mutable rectangle: origin (x, y) and size (width, height), all public floats. */
public class Rect {
	public float x, y, width, height;

	public Rect() {
	}

	public Rect(float x, float y, float width, float height) {
		set(x, y, width, height);
	}

	public Rect set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}

	/** A new Point holding the origin. */
	public Point getPosition() {
		return new Point(x, y);
	}

	/** A new Size holding width and height. */
	public Size getSize() {
		return new Size(width, height);
	}

	public float rightEdge() {
		return x + width;
	}

	/** True when p lies inside, left/top edges included, right/bottom edges excluded. */
	public boolean contains(Point p) {
		// Half-open on both axes: a 10-wide rect at x 0 contains x 0 but not x 10, so two adjacent
		// rects never both claim a point.
		return p.x >= x && p.x < x + width && p.y >= y && p.y < y + height;
	}

	/** The "{{x, y}, {w, h}}" form that Dictionary parses. */
	@Override
	public String toString() {
		return "{{" + x + ", " + y + "}, {" + width + ", " + height + "}}";
	}
}
