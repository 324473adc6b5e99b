/*
 * Drives a Scalable from one or two Bezier rows, calling the uniform or the x/y setter according
 * to the number of rows. With resetFirstPoint, each row's first point is overwritten with the
 * object's current scale when the action starts, so a single given scale becomes a move from the
 * current scale.
 */
package com.welronix.ui.action;

import com.welronix.ui.interfaces.Scalable;

/**
 * Scales a Scalable along Bezier curves: one row of control points scales uniformly, two rows
 * scale x (row 0) and y (row 1) separately.
 */
public class ScaleAction extends BezierAction {
	private final Scalable scalable;
	private final boolean resetFirstPoint;

	/**
	 * Scales uniformly through the given absolute scales (start, [controls,] end); a single scale is
	 * the end, reached from the scale the object has when the action starts.
	 */
	public ScaleAction(Scalable scalable, float duration, float... points) {
		this(scalable, duration, new float[][] {points.length == 1 ? new float[] {0, points[0]} : points}, points.length == 1);
	}

	/**
	 * @param resetFirstPoint true to replace the first point of each row with the object's scale
	 * when the action starts
	 */
	public ScaleAction(Scalable scalable, float duration, float[][] controlPoints, boolean resetFirstPoint) {
		super(duration, controlPoints);
		this.scalable = scalable;
		this.resetFirstPoint = resetFirstPoint;
	}

	@Override
	protected void prepareForFirstUpdate() {
		if (resetFirstPoint) {
			// Uniform scaling also reads getScaleX, because its only row is row 0.
			controlPoints[0][0] = scalable.getScaleX();
			if (controlPoints.length > 1) {
				controlPoints[1][0] = scalable.getScaleY();
			}
		}
	}

	@Override
	protected void update(float[] values) {
		// values has one entry per row, as BezierAction sizes it.
		if (values.length == 1) {
			scalable.setScale(values[0]);
		} else {
			scalable.setScale(values[0], values[1]);
		}
	}
}
