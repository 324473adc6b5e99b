package com.welronix.wordsplosion.action;

import com.welronix.ui.action.BezierAction;
import com.welronix.ui.interfaces.Movable;
import com.welronix.util.Random;

/**
 * Changes the location of a given object in some fashion.
 * 
 */
public class RandomizePositionAction extends BezierAction
{
	private Movable squirmable;
	private int centerX, centerY;
	private boolean shakeAroundFixedPoint;

	public RandomizePositionAction(float duration, Movable toWiggle, float[][] controlPoints, boolean saveCenter)
	{
		super(duration, controlPoints);
		squirmable = toWiggle;
		shakeAroundFixedPoint = saveCenter;
	}

	public RandomizePositionAction(float duration, Movable toWiggle, float wiggleRadius, boolean saveCenter)
	{
		this(duration, toWiggle, new float[][]{{wiggleRadius}}, saveCenter);
	}

	@Override
	protected void prepareForFirstUpdate()
	{
		if (shakeAroundFixedPoint)
		{
			centerX = (int)squirmable.getX();
			centerY = (int)squirmable.getY();
		}
	}

	@Override
	protected void update(float[] values)
	{
		// pick a random offset within the unit circle, then scale it by the current radius
		float x, y;
		// Rejection sampling; both values are in [-1,1), so offsets go in every direction.
		do
		{
			x = Random.sharedRandom.nextFloat() * 2.0f - 1.0f;
			y = Random.sharedRandom.nextFloat() * 2.0f - 1.0f;
		} while(x*x + y*y > 1.0f);
		x *= values[0];
		y *= values[0];
		
		// Without a fixed center each update offsets from where the object already is, so it can
		// drift.
		if (!shakeAroundFixedPoint)
		{
			centerX = (int)squirmable.getX();
			centerY = (int)squirmable.getY();
		}
		
		// Rounds half up before adding the integer center.
		squirmable.setPosition(Math.round(x) + centerX, Math.round(y) + centerY);
	}

}
