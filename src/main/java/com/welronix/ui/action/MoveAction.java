/*
 * Drives a Movable's position from two Bezier rows. prepareForFirstUpdate either writes the
 * current position into the first point of each row or records it as an origin, and update adds
 * that origin to the curve values before calling setPosition.
 */
package com.welronix.ui.action;

import com.welronix.ui.interfaces.Movable;
import com.welronix.util.Point;

/** Moves a Movable along a Bezier path; controlPoints[0] holds the x values and controlPoints[1] the y values. */
public class MoveAction extends BezierAction {
	private final Movable movable;
	private final BezierActionOffsetType offsetType;
	/**
	 * Set only for RELATIVE; otherwise both stay 0 and the curve values are the position itself.
	 */
	private float startX, startY;

	/** Moves along the Bezier path through the given absolute points (start, [control,] end). */
	public MoveAction(Movable movable, float duration, Point... points) {
		this(movable, duration, toRows(points), BezierActionOffsetType.ABSOLUTE);
	}

	public MoveAction(Movable movable, float duration, float[][] controlPoints, BezierActionOffsetType offsetType) {
		super(duration, controlPoints);
		this.movable = movable;
		this.offsetType = offsetType;
	}

	private static float[][] toRows(Point[] points) {
		// Example: (0,0), (10,0), (10,10) become rows {0, 10, 10} and {0, 0, 10}.
		float[][] rows = new float[2][points.length];
		for (int i = 0; i < points.length; i++) {
			rows[0][i] = points[i].x;
			rows[1][i] = points[i].y;
		}
		return rows;
	}

	@Override
	protected void prepareForFirstUpdate() {
		if (offsetType == BezierActionOffsetType.FIRST_POINT_UNKNOWN) {
			// Written into the rows themselves, so after a rewind the next run starts from
			// wherever the object is then.
			controlPoints[0][0] = movable.getX();
			controlPoints[1][0] = movable.getY();
		} else if (offsetType == BezierActionOffsetType.RELATIVE) {
			startX = movable.getX();
			startY = movable.getY();
		}
	}

	@Override
	protected void update(float[] values) {
		movable.setPosition(startX + values[0], startY + values[1]);
	}
}
