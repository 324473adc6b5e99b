/*
 * Mutable float point; set and offset change it in place and return this, so calls can be chained.
 */
package com.welronix.util;

/** A mutable 2D point (or vector) with public float coordinates. */
public class Point {
	public float x, y;

	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Point(Point p) {
		// Copies the coordinates, so later changes to p do not affect this point.
		this(p.x, p.y);
	}

	public Point set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Point set(Point p) {
		return set(p.x, p.y);
	}

	public Point offset(float dx, float dy) {
		x += dx;
		y += dy;
		return this;
	}

	public Point offset(Point d) {
		return offset(d.x, d.y);
	}

	@Override
	public boolean equals(Object o) {
		// Compares the coordinates with == and no tolerance.
		return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
	}

	/** The "{x, y}" form that Dictionary and PropertyListFetcher parse. */
	@Override
	public String toString() {
		return "{" + x + ", " + y + "}";
	}
}
