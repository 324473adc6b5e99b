/*
 * Drives a Rotatable's angle from one Bezier row. The short constructor turns a single angle into
 * a two-point row whose first point is overwritten with the current rotation when the action
 * starts; RELATIVE instead records that rotation and adds it to each value.
 */
package com.welronix.ui.action;

import com.welronix.ui.interfaces.Rotatable;

/** Rotates a Rotatable (radians) along a Bezier curve. */
public class RotationAction extends BezierAction {
	private final Rotatable rotatable;
	private final BezierActionOffsetType offsetType;
	private float startRotation;

	/**
	 * Rotates through the given absolute angles (start, [controls,] end); a single angle is the end,
	 * reached from the rotation the object has when the action starts.
	 */
	public RotationAction(Rotatable rotatable, float duration, float... points) {
		// Example: one angle 3 becomes {0, 3}; if the object is at rotation 1 when the action
		// starts, the row becomes {1, 3}.
		this(rotatable, duration, points.length == 1 ? new float[] {0, points[0]} : points,
				points.length == 1 ? BezierActionOffsetType.FIRST_POINT_UNKNOWN : BezierActionOffsetType.ABSOLUTE);
	}

	public RotationAction(Rotatable rotatable, float duration, float[] points, BezierActionOffsetType offsetType) {
		super(duration, new float[][] {points});
		this.rotatable = rotatable;
		this.offsetType = offsetType;
	}

	@Override
	protected void prepareForFirstUpdate() {
		if (offsetType == BezierActionOffsetType.FIRST_POINT_UNKNOWN) {
			controlPoints[0][0] = rotatable.getRotation();
		} else if (offsetType == BezierActionOffsetType.RELATIVE) {
			startRotation = rotatable.getRotation();
		}
	}

	@Override
	protected void update(float[] values) {
		// startRotation stays 0 unless the type is RELATIVE.
		rotatable.setRotation(startRotation + values[0]);
	}
}
