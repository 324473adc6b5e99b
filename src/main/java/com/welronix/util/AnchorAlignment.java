/*
 * Maps each alignment to its int code and to two factors, 0, 0.5 or 1, read from that code's bits.
 * The constructor derives the factors once, getAlignment turns a stored code back into a value,
 * and align multiplies the free space by the factors to place an object.
 */
package com.welronix.util;

/**
 * Where an object sits inside a container: a horizontal part (left, centre, right) and a vertical
 * part (top, middle, bottom). Single-axis values leave the other axis at left/top. y grows down
 * (top = 0).
 *
 * Each value has an int code (animation files store it): horizontal LEFT=1, HCENTER=2, RIGHT=4,
 * vertical TOP=8, VCENTER=16, BOTTOM=32, combined by OR (MIDDLE_CENTER = 2|16 = 18).
 */
public enum AnchorAlignment {
	LEFT(1), HCENTER(2), RIGHT(4), TOP(8), VCENTER(16), BOTTOM(32),
	TOP_LEFT(8|1), TOP_CENTER(8|2), TOP_RIGHT(8|4),
	MIDDLE_LEFT(16|1), MIDDLE_CENTER(16|2), MIDDLE_RIGHT(16|4),
	BOTTOM_LEFT(32|1), BOTTOM_CENTER(32|2), BOTTOM_RIGHT(32|4);

	/** The int code (see the class comment). */
	public final int value;
	/** Fraction of the free horizontal space left of the object: 0 left, 0.5 centre, 1 right. */
	public final float horizontalFactor;
	/** Fraction of the free vertical space above the object: 0 top, 0.5 middle, 1 bottom. */
	public final float verticalFactor;

	private AnchorAlignment(int value) {
		this.value = value;
		// The centre bit is tested before the right bit; BOTTOM_RIGHT (36) gives horizontal 1 and
		// vertical 1, while LEFT, TOP and TOP_LEFT all give 0 and 0.
		horizontalFactor = (value & 2) != 0 ? 0.5f : (value & 4) != 0 ? 1 : 0;
		verticalFactor = (value & 16) != 0 ? 0.5f : (value & 32) != 0 ? 1 : 0;
	}

	/** The alignment with the given int code; TOP_LEFT for an unknown code. */
	public static AnchorAlignment getAlignment(int value) {
		// Linear search over the fifteen values; a code that matches none, such as 0 or 3, falls
		// through to TOP_LEFT.
		for (AnchorAlignment a : values()) {
			if (a.value == value) {
				return a;
			}
		}
		return TOP_LEFT;
	}

	/** The top-left position that places an object of objectSize inside containerSize as a says. */
	public static Point align(AnchorAlignment a, Size objectSize, Size containerSize) {
		// A 20×10 object in a 100×50 container with MIDDLE_CENTER gives (40, 20); a larger object
		// gives negative values and overhangs evenly.
		return new Point((containerSize.width - objectSize.width) * a.horizontalFactor,
				(containerSize.height - objectSize.height) * a.verticalFactor);
	}
}
