/*
 * Mutable float width/height pair with a copy constructor, chained setters, value equality and a
 * "{w, h}" string form.
 */
package com.welronix.util;

/** A mutable width/height pair with public float fields. */
public class Size {
	public float width, height;

	public Size() {
	}

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public Size(Size s) {
		this(s.width, s.height);
	}

	public Size set(float width, float height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public Size set(Size s) {
		return set(s.width, s.height);
	}

	@Override
	public boolean equals(Object o) {
		// equals and hashCode both use only width and height, so a Size works as a map key as long
		// as it is not changed.
		return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
	}

	/** The "{w, h}" form that Dictionary and PropertyListFetcher parse. */
	@Override
	public String toString() {
		return "{" + width + ", " + height + "}";
	}
}
