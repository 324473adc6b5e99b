/*
 * Turns elapsed time into values on Bezier curves: step advances elapsed, computes the curve
 * parameter, evaluates every row of controlPoints and passes the results to the subclass's
 * update(float[]). Subclasses may overwrite control points in prepareForFirstUpdate, which runs on
 * the first step and again after rewind, so start values are read when the action actually begins.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * A DurationAction that moves each row of controlPoints along a Bezier curve (the first and last
 * point are the ends, the ones between pull the curve towards them) and hands the values to
 * update(float[]). The curve parameter is elapsed / duration. A row of one point is a constant, so
 * a zero duration with one point sets the value once.
 */
public abstract class BezierAction extends DurationAction {
	/** One row of control points per animated value. */
	protected float[][] controlPoints;
	private float[] values;
	private boolean started;

	protected BezierAction(PLStateLoader stateLoader) {
	}

	protected BezierAction(float duration, float[][] controlPoints) {
		super(duration);
		this.controlPoints = controlPoints;
	}

	/** Runs once before the first update (again after a rewind), e.g. to read the target's start value. */
	protected void prepareForFirstUpdate() {
	}

	/** Receives the current value of each control-point row. */
	protected abstract void update(float[] values);

	@Override
	void step(float dt, boolean atEnd) {
		// Runs even when the first call is finish, so an action finished at once still reads its
		// start value.
		if (!started) {
			started = true;
			prepareForFirstUpdate();
		}
		if (atEnd) {
			elapsed = duration;
			setDone();
		} else {
			elapsed += dt;
		}
		// At the end t is exactly 1, so the last point is reached; a zero or negative duration
		// also gives 1 instead of dividing by zero.
		float t = atEnd || duration <= 0 ? 1 : elapsed / duration;
		// The same array is reused across steps, so update(float[]) must not keep it; it is
		// reallocated only when the number of rows changes.
		if (values == null || values.length != controlPoints.length) {
			values = new float[controlPoints.length];
		}
		for (int i = 0; i < controlPoints.length; i++) {
			values[i] = evaluate(controlPoints[i], t);
		}
		update(values);
	}

	/** The Bezier curve through points at t in [0, 1] (Bernstein form; exact at both ends). */
	private static float evaluate(float[] points, float t) {
		int n = points.length - 1;
		if (n <= 0) {
			return points[0];
		}
		// binomial holds C(n, k) and advances by C(n, k+1) = C(n, k)·(n−k)/(k+1). Example: points
		// {0, 4, 8}, t = 0.5: 0.25·0 + 2·0.25·4 + 0.25·8 = 4. At t = 1, Math.pow(0, 0) is 1, so
		// only the last point remains.
		double u = 1 - t, sum = 0, binomial = 1;
		for (int k = 0; k <= n; k++) {
			sum += binomial * Math.pow(u, n - k) * Math.pow(t, k) * points[k];
			binomial = binomial * (n - k) / (k + 1);
		}
		return (float) sum;
	}

	@Override
	public void rewind() {
		super.rewind();
		started = false;
	}

	@Override
	public Action deepCopy() {
		BezierAction copy = (BezierAction) super.deepCopy();
		// Rows are copied because prepareForFirstUpdate may write into them; values is cleared so
		// the copy allocates its own array.
		copy.controlPoints = new float[controlPoints.length][];
		for (int i = 0; i < controlPoints.length; i++) {
			copy.controlPoints[i] = controlPoints[i].clone();
		}
		copy.values = null;
		return copy;
	}
}
