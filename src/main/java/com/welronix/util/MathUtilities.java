/*
 * Integer helpers: roundDynamic coarsens values to one significant digit, and the other two test
 * for powers of two and round up to one.
 */
package com.welronix.util;

/** Small integer helpers. */
public class MathUtilities {
	/**
	 * Coarsens a value for analytics so that values group into few buckets: magnitudes below 10
	 * stay exact, larger ones are rounded to one significant digit (14 -> 10, 15 -> 20,
	 * 137 -> 100, -250 -> -300).
	 */
	public static int roundDynamic(int v) {
		// Widened to long first, so Math.abs of Integer.MIN_VALUE does not stay negative.
		long magnitude = Math.abs((long) v);
		if (magnitude < 10) {
			return v;
		}
		long unit = 1;
		// Finds the largest power of ten not above magnitude; for 137, unit goes 1, 10, 100.
		while (magnitude / unit >= 10) {
			unit *= 10;
		}
		// Adds half a unit before the integer division, which rounds half up: (137 + 50) / 100 *
		// 100 = 100, and (150 + 50) / 100 * 100 = 200.
		long rounded = (magnitude + unit / 2) / unit * unit;
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v < 0 ? -rounded : rounded));
	}

	/** True for 1, 2, 4, 8...; false for 0 and negative values. */
	public static boolean isPowerOfTwo(int v) {
		return v > 0 && (v & (v - 1)) == 0;
	}

	/** The smallest power of two that is >= v (1 for v <= 1). */
	public static int nextPowerOfTwo(int v) {
		int result = 1;
		while (result < v) {
			result <<= 1;
		}
		return result;
	}
}
