package com.welronix.ui.action;

/** How the control points of a BezierAction relate to the target's value when the action starts. */
public enum BezierActionOffsetType {
	/** The points are the values themselves. */
	ABSOLUTE,
	/** The points are offsets from (or, for scales, factors of) the value at start. */
	RELATIVE,
	/** The first point is replaced with the value at start; the others are absolute. */
	FIRST_POINT_UNKNOWN,
}
