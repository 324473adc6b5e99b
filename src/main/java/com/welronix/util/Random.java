/*
 * Extends java.util.Random with a float range helper and one shared instance.
 */
package com.welronix.util;

/** java.util.Random plus a float range helper, and one shared instance. */
public class Random extends java.util.Random {
	private static final long serialVersionUID = 1L;

	/** A generator for general use (thread safe, as java.util.Random is). */
	public static final Random sharedRandom = new Random();

	public Random() {
	}

	/** A float uniformly distributed in [min, max). */
	public float nextFloat(float min, float max) {
		// nextFloat() lies in [0, 1), so min 2 and max 4 give values from 2 up to just below 4.
		return min + nextFloat() * (max - min);
	}
}
