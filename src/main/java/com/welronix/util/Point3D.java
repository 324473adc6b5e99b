/*
 * Mutable float 3D point whose set returns this for chaining and whose toString prints "{x, y,
 * z}".
 */
package com.welronix.util;

/** A mutable 3D point (or vector) with public float coordinates. */
public class Point3D {
	public float x, y, z;

	public Point3D() {
	}

	public Point3D(float x, float y, float z) {
		set(x, y, z);
	}

	public Point3D set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	@Override
	public String toString() {
		return "{" + x + ", " + y + ", " + z + "}";
	}
}
