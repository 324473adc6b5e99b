package com.welronix.wordsplosion.action;

import com.welronix.ui.action.BezierAction;
import com.welronix.ui.interfaces.Rotatable;
import com.welronix.util.Random;

/**
 * Executes a rotation randomly over and over again.
 * 
 *
 */
public class RandomizeRotationAction extends BezierAction
{
	private Rotatable twistable;
	private float center;
	private boolean twistAroundFixedRotation;

	/**
	 * Makes a random twisting action
	 * 
	 * @param duration the duration of the wobbling action
	 * @param toTwist the object to be twisted randomly
	 * @param controlPoints the Bezier amplitude Points.  Basically, at time <code>i</code> (as computed as a fraction of the duration), the sprite
	 * should be wobbling at maximum <code>controlPoints[i][0]</code> units randomly from the center.  The center may be the current rotation
	 * if <code>saveCenter</code> is <b>false</b>, or from the very first rotation location if it is true.
	 * @param saveCenter whether to wobble around the center or the current location.  Over the course of repeated execution,
	 * the center can trend in any direction based on the roll of the dice
	 */
	public RandomizeRotationAction(float duration, Rotatable toTwist, float[][] controlPoints, boolean saveCenter)
	{
		super(duration, controlPoints);
		twistable = toTwist;
		twistAroundFixedRotation = saveCenter;
	}

	/**
	 * Makes a random twisting action
	 * 
	 * @param duration the duration of the wobbling action
	 * @param toTwist the object to be twisted randomly
	 * @param rotationMagnitude the magnitude (in degrees) of the rotation; this is really just a quick-setup for the
	 * <code>controlPoints<code> parameter in the larger kind of setup
	 * @param saveCenter whether to wobble around the center or the current rotation.  Over the course of repeated execution,
	 * the center can trend in any direction based on the roll of the dice
	 */
	public RandomizeRotationAction(float duration, Rotatable toTwist, float rotationMagnitude, boolean saveCenter)
	{
		// A single control point holds the amplitude steady for the whole duration.
		this(duration, toTwist, new float[][]{{rotationMagnitude}}, saveCenter);
	}

	@Override
	protected void prepareForFirstUpdate()
	{
		// The starting rotation is captured once, so every wobble stays within the amplitude of
		// it.
		if (twistAroundFixedRotation)
		{
			center = twistable.getRotation();
		}
	}

	@Override
	protected void update(float[] values)
	{
		// Without a fixed center, each step builds on the last, so the rotation wanders like a
		// random walk.
		if (!twistAroundFixedRotation)
		{
			center = twistable.getRotation();
		}
		
		// The offset is uniform in [-amplitude, amplitude).
		twistable.setRotation(center + (2*Random.sharedRandom.nextFloat() - 1) * values[0]);
	}

}
