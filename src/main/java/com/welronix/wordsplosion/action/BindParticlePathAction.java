package com.welronix.wordsplosion.action;

import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.particles.ParticleProducer;

/**
 * Binds the particle path to the given view, such that the emitter path of the particle follows the view's position.
 *
 */
public class BindParticlePathAction extends Action
{
	private View boundView;
	private ParticleProducer particle;
	private float duration, elapsed, systemFactorInverted;
	
	// a previously added keyframe is removed before adding the next one
	private float keyframeToDelete = -1; // omit if it's negative
	private float lastKeyFrame = 0;
	
	public BindParticlePathAction(float theDuration, ParticleProducer producer, View viewToBindTo, float scaleFactor)
	{
		boundView = viewToBindTo;
		particle = producer;
		duration = theDuration;
		systemFactorInverted = 1/scaleFactor;
		// Positions are divided by the scale factor to convert them into the particle system's
		// units.
		float x = boundView.getX() * systemFactorInverted, y = boundView.getY()*systemFactorInverted;
		particle.addKeyFrame(0, 0, x);
		particle.addKeyFrame(1, 0, y);
	}
	
	@Override
	public void update(float dt)
	{
		elapsed += dt;
		if (elapsed > duration)
		{
			elapsed = duration;
			setDone();
		}
		float x = boundView.getX() * systemFactorInverted, y = boundView.getY()*systemFactorInverted;
		// Only the frame before last is removed, so the previous keyframe stays as the other end
		// of the path being interpolated.
		if (keyframeToDelete >= 0)
		{
			particle.removeKeyFrame(0, keyframeToDelete);
			particle.removeKeyFrame(1, keyframeToDelete);
		}
		particle.addKeyFrame(0, elapsed, x);
		particle.addKeyFrame(1, elapsed, y);
		// The keyframe added last frame is deleted next frame; this one becomes the last.
		keyframeToDelete = lastKeyFrame;
		lastKeyFrame = elapsed;
		
	}

	@Override
	public void rewind()
	{
		elapsed = 0;
		// remove the keyframes left from the previous run and start the path again at time 0
		if (keyframeToDelete >= 0 && keyframeToDelete != lastKeyFrame)
		{
			particle.removeKeyFrame(0, keyframeToDelete);
			particle.removeKeyFrame(1, keyframeToDelete);
		}
		particle.removeKeyFrame(0, lastKeyFrame);
		particle.removeKeyFrame(1, lastKeyFrame);
		float x = boundView.getX() * systemFactorInverted, y = boundView.getY()*systemFactorInverted;
		particle.addKeyFrame(0, 0, x);
		particle.addKeyFrame(1, 0, y);
		keyframeToDelete = -1;
		lastKeyFrame = 0;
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
