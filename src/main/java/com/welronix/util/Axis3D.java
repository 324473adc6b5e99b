/*
 * Names the three axes of 3D space.
 */
package com.welronix.util;

/** The three axes of 3D space. */
public enum Axis3D {
	X, Y, Z
}
