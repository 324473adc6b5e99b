package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.interfaces.Scalable3D;
import com.welronix.util.Axis3D;
import com.welronix.util.Log;

import java.util.EnumSet;

/**
 * Scales a Scalable3D along Bezier curves, either by absolute values or by factors of the scale
 * read at start.
 */
public class Scale3DAction extends BezierAction {
	protected Scale3DAction(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	/** Creates a new Action that interpolates the scale of the specified
	 * scalable using Bezier curves.
	 * @param scalable    The object to animate.
	 * @param interval    The interval in seconds.
	 * @param controlPoints    The control points; either one array used for all
	 * axes, or three arrays for X, Y and Z.
	 * @param type    How the control points relate to the object's scale.
	 * @param dim    The axes to scale; one or two axes restrict scaling to them,
	 * otherwise all axes are scaled.
	 */
	public Scale3DAction(Scalable3D scalable, float interval, float[][] controlPoints, BezierActionOffsetType type, Axis3D... dim) {
		super(interval, controlPoints);

		// One array drives all three axes uniformly. Three arrays drive X, Y and Z separately.
		if (controlPoints.length != 1 && controlPoints.length != 3) {
			throw new IllegalArgumentException("A 3D scale action must have a dimension of 1 or 3");
		}

		this.object = scalable;
		this.offsetType = type;

		if (dim != null && dim.length > 0) {
			// EnumSet.of(first, rest) needs a first element. dim[0] appears again in the varargs,
			// which is harmless because a set drops duplicates.
			EnumSet<Axis3D> dims = EnumSet.of(dim[0], dim);
			// A set of all three axes leaves axes null, so that case goes through the faster
			// unrestricted path in update.
			if (dims.size() < 3 && dims.size() > 0) {
				this.axes = dims;
			}
		}
	}

	public Scale3DAction(Scalable3D scalable, float interval, float... controlPoints) {
		// ABSOLUTE leaves the initial scales at 1, so the values are applied as they stand.
		this(scalable, interval, new float [][] {controlPoints}, BezierActionOffsetType.ABSOLUTE);
	}

	/**
	 * The values are factors. For example, 2 applied to a start scale of 1.5 gives 3.
	 */
	public static Scale3DAction createRelativeScale(Scalable3D scalable, float interval, float... scale) {
		return new Scale3DAction(scalable, interval, new float [][] {scale}, BezierActionOffsetType.RELATIVE);
	}

	private Scalable3D object;
	private BezierActionOffsetType offsetType;

	private float initialScaleX;
	private float initialScaleY;
	private float initialScaleZ;

	private EnumSet<Axis3D> axes;

	{
		// A factor of 1 makes ABSOLUTE and FIRST_POINT_UNKNOWN use the raw curve values. Only
		// RELATIVE replaces these factors.
		initialScaleX = 1;
		initialScaleY = 1;
		initialScaleZ = 1;
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) {
		Log.tagD("ScaleAction", "Saving/Loading Scale3DActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver stateSaver) {
		Log.tagD("ScaleAction", "Saving/Loading Scale3DActions is not implemented");
	}

	/* (non-Javadoc)
	 * @see com.welronix.ui.action.BezierAction#prepareForFirstUpdate()
	 * Sets the correct controlPoints as needed at the start of the action based
	 * on the offsetType and the object's state
	 */
	@Override
	protected void prepareForFirstUpdate() {
		switch (offsetType) {
		case FIRST_POINT_UNKNOWN:
			// In this case we don't know what the first point in the control array
			// corresponds to, so we reset it to the object's current state
			if (controlPoints.length == 3) {
				controlPoints[0][0] = object.getScaleX();
				controlPoints[1][0] = object.getScaleY();
				controlPoints[2][0] = object.getScaleZ();
			} else {
				controlPoints[0][0] = object.getScaleX();
			}
			break;
		case RELATIVE:
			initialScaleX = object.getScaleX();
			initialScaleY = object.getScaleY();
			initialScaleZ = object.getScaleZ();
			break;
		default:
			break;
		}
	}

	@Override
	protected void update(float[] values) {
		if (axes != null) {
			// Axes that are not selected keep their current scale, so each update rewrites them
			// with their own values.
			float newX = object.getScaleX();
			float newY = object.getScaleY();
			float newZ = object.getScaleZ();
			if (axes.contains(Axis3D.X)) {
				newX = values[0] * initialScaleX;
			}
			// A single curve drives every selected axis. Otherwise values[1] and values[2] belong
			// to Y and Z.
			if (values.length == 1) {
				if (axes.contains(Axis3D.Y)) {
					newY = values[0] * initialScaleY;
				}
				if (axes.contains(Axis3D.Z)) {
					newZ = values[0] * initialScaleZ;
				}
			} else {
				if (axes.contains(Axis3D.Y)) {
					newY = values[1] * initialScaleY;
				}
				if (axes.contains(Axis3D.Z)) {
					newZ = values[2] * initialScaleZ;
				}
			}
			object.setScale(newX, newY, newZ);
		} else if (values.length == 1) {
			object.setScale(values[0] * initialScaleX, values[0] * initialScaleY, values[0] * initialScaleZ);
		} else {
			object.setScale(values[0] * initialScaleX,
					values[1] * initialScaleY,
					values[2] * initialScaleZ);
		}
	}

}
