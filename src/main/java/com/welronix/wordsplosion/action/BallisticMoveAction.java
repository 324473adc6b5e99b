package com.welronix.wordsplosion.action;

import com.welronix.ui.Director;
import com.welronix.ui.action.Action;
import com.welronix.ui.interfaces.Movable;

/**
 * Moves from one point to another using ballistics, foregoing air resistance.
 *
 */
public class BallisticMoveAction extends Action
{
	public static float GRAVITY = Director.nominalScreenSize.height * 3.f;
	
	private Movable movable;
	private float duration;
	private float elapsed;
	private float g, vy0, y0, x0, vx0;	// gravity, y-component intial velocity, initial y coordinate, initial x coordinate, x-component initial velocity
	
	
	public BallisticMoveAction(Movable toMove, float initialX, float initialY, float targetX, float targetY, float initialYVelocity, float gravity)
	{
		movable = toMove;
		x0 = initialX;
		y0 = initialY;
		vy0 = initialYVelocity;
		g = gravity;
		
		// This is the discriminant of y0 + vy0 t + g t^2/2 = targetY; if it is negative, the path
		// never reaches targetY.
		float det = (vy0 * vy0 - 2 * g * (y0 - targetY));
		if (det < 0)
			throw new IllegalArgumentException("Target (" + targetX + ", " + targetY + ") not reachable (from (" + initialX + "," + initialY + "))");
		float t;
		// The larger root is taken, so the object falls back to targetY after its peak rather than
		// stopping on the way up.
		if (g > 0)
				t = (-vy0 + (float)Math.sqrt(det))/g;
		else if (g < 0)
				t = (-vy0 - (float)Math.sqrt(det))/g;
		else if (vy0 == 0)
			throw new IllegalArgumentException("gravity and initial y velocity are both 0; failing");
		else
				t = (targetY - y0)/vy0;
		if (t < 0)
			throw new IllegalArgumentException("Target not reachable in positive time");
		duration = t;
		// Constant horizontal speed, so x arrives exactly when y does; a zero duration gives an
		// infinite or NaN speed.
		vx0 = (targetX - initialX)/duration;
	}
	
	/**
	 * Gets the y-velocity at a given time.
	 * 
	 * @param time the current time
	 * @return the y-component velocity at a given time
	 */
	public float getVelocityY(float time)
	{
		return vy0 + g*time;
	}

	@Override
	public void update(float dt)
	{
		if (!isDone())
		{
			elapsed += dt;
			if (elapsed >= duration)
			{
				setDone();
				elapsed = duration; // helps if dt is larger than we thought, and makes sure our motion is exact
			}
			
			int x = (int)(x0 + vx0 * elapsed + 0.5f);
			// Plain projectile motion; adding 0.5 before the int cast rounds non-negative
			// coordinates.
			int y = (int)(y0 + elapsed * (vy0 + g * 0.5F * elapsed) + 0.5f);
			movable.setPosition(x, y);
		}		
	}

	public void cancel()
	{
		// Puts the object back at its start, not its target.
		movable.setPosition((int)x0, (int)y0);
		setDone();		
	}

	public Action deepCopy()
	{
		return null;
	}

	@Override
	public void rewind()
	{
		elapsed = 0;
		super.rewind();
	}

	@Override
	public float getDuration()
	{
		return duration;
	}

	@Override
	public float getElapsed()
	{
		return elapsed;
	}

}
