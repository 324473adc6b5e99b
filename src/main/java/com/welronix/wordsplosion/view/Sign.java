/*
 * Builds the animations for a sign that pivots about its bottom centre. In each one the sign first
 * swings in from a quarter turn plus a small extra angle. It then either eases across and swings
 * away, or settles with a damped wobble and is then swung out, or hopped, dropped and detached.
 * The ease-across and plain rake actions are cached and rewound on reuse, so a caller gets the
 * same instance each time. An optional glow image is attached, faded and detached alongside the
 * rake animations.
 */
package com.welronix.wordsplosion.view;

import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.interfaces.Rotatable;
import com.welronix.ui.view.ImageView;

import java.util.Vector;

public class Sign extends View {
	private static final float EASE_START_ROTATION = 0.05f;
	private static final float EASE_END_ROTATION = -0.05f;
	
	private Action easeAcrossAction;
	private Action rakeToTheFaceAction;
	
	private ImageView background, glowSprite;

	private float hiddenRotation;
	
	public Sign(String imagePath) {
		this(imagePath, null);
	}
	
	public Sign(String imagePath, String glowImagePath) {
		background = new ImageView(imagePath);
		addSubview(background);
		setSize(background.getSize());
		if (glowImagePath != null) {
			glowSprite = new ImageView(glowImagePath);
		}
		
		// The angle at the pivot between the centreline and a top corner, atan((w/2)/h); e.g. a
		// 100 by 200 image gives atan(0.25) ≈ 0.245, so the swing-in starts at π/2 + 0.245 ≈
		// 1.816.
		hiddenRotation = (float) Math.atan(background.getWidth() * 0.5f / background.getHeight());
		setAnchorPoint(0.5f, 1.0f);
	}
	
	/**
	 * Swings in over 0.1 s, eases from 0.05 to -0.05 over 0.5 s, then swings to -(π/2 +
	 * hiddenRotation) over 7/30 s, about 0.83 s in all; the one cached instance must not run twice
	 * at once.
	 */
	public Action getEaseAcrossAction() {
		// Create the ease-across action, cache it since it never needs to change
		if (easeAcrossAction == null) {
			easeAcrossAction = new SequenceAction(
					// Swing in
					new RotationAction(this, (0.1f), new float[] { -((float) (-Math.PI / 2) - hiddenRotation), EASE_START_ROTATION}, BezierActionOffsetType.ABSOLUTE),
					// Ease slowly from one side to the other
					new RotationAction(this, (0.5f), new float[] { EASE_START_ROTATION, EASE_END_ROTATION}, BezierActionOffsetType.ABSOLUTE),
					// Swing away
					new RotationAction(this, (7f / 30f), new float[] { EASE_END_ROTATION, EASE_END_ROTATION, -((float) (Math.PI / 2) + hiddenRotation)}, BezierActionOffsetType.ABSOLUTE)
				);
		} else {
			easeAcrossAction.rewind();
		}
		return easeAcrossAction;
	}
	
	/**
	 * Sets rotation to -magnitude0·sin(2π(t/period + phase0))·dampening^t, a sine wobble whose
	 * amplitude shrinks geometrically with elapsed seconds t.
	 */
	private static class SimpleHarmonicRotationAction extends Action {
		private float elapsed, duration;
		private Rotatable rotatable;
		private float magnitude0;
		private float phase0;
		private float period;
		private float dampening;
		
		public SimpleHarmonicRotationAction(float duration, Rotatable rotatable, float period, float magnitude0, float phase0, float dampening) {
			this.duration = duration;
			this.rotatable = rotatable;
			this.period = period;
			this.magnitude0 = magnitude0;
			this.phase0 = phase0;
			this.dampening = dampening;
		}
		
		@Override
		public void update(float timeSinceLastUpdate) {
			elapsed += timeSinceLastUpdate;
			// Clamping makes the last update land on the exact end time.
			if (elapsed >= duration) {
				elapsed = duration;
				setDone();
			}
			
			float phase = (elapsed / period + phase0) * (float) Math.PI * 2;
			// With the values used below (period 1/15, magnitude 0.05, dampening 0.0001, duration
			// 1/3) the wobble makes five cycles, the decay factor falls to about 0.046, and
			// sin(10π) = 0 leaves the sign at 0, where the next step starts.
			float rotation = -magnitude0 * (float) Math.sin(phase) * (float) Math.pow(dampening, elapsed);
			rotatable.setRotation(rotation);
		}
		
		@Override
		public void rewind() {
			elapsed = 0;
			super.rewind();
		}

		@Override
		public float getDuration() {
			return duration;
		}

		@Override
		public float getElapsed() {
			return elapsed;
		}
	}
	
	/**
	 * hitPosition scales the hop and dip offsets: 1 for the smack, 0.5 for the hop; it is unused
	 * when hit is false.
	 */
	private Action makeRakeToTheFaceAction(final float timeInterval, boolean hit, final float hitPosition) {
		Vector<Action> signActions = new Vector<Action>();
		float duration, scheduleTime;
		// Position is read when the action is built, so every move, including the final
		// zero-length move that restores it after detaching, uses where the sign stood then.
		float x = getX();
		float y = getY(), h = getHeight();
		
		// Every variant starts with a 0.1 s swing-in to upright followed by a 1/3 s damped wobble.
		signActions.addElement(new RotationAction(this, (0.1f), new float[] { -((float) (-Math.PI / 2) - hiddenRotation), 0}, BezierActionOffsetType.ABSOLUTE));
		duration = 1f / 3f; // Duration of the sign coming to rest with a little vibration
		signActions.addElement(new SimpleHarmonicRotationAction(duration, this, (1.f/15.f), 0.05f, 0, 0.0001f));
		
		if (hit) {
			// Drift, then hop the sign up, drop it back below its position and remove it.
			
			duration = timeInterval;
			
			// The second control point scales with the interval, e.g. a 2 s interval pulls the
			// curve toward -0.1 before it heads toward 0.05 and ends at 0.
			signActions.addElement(new RotationAction(this, duration, new float[] { 0, EASE_END_ROTATION * duration, EASE_START_ROTATION, 0 }, BezierActionOffsetType.ABSOLUTE));
			
			// For h = 200 and hitPosition 0.5 the sign moves to y+10, dips to y-22 then y-30, and
			// ends at y+200; only the first move's middle point y+0.1h is unscaled.
			scheduleTime = 1f / 30f;
			// Start to raise the sign
			signActions.addElement(new MoveAction(this, scheduleTime, new float[][] { { x, x, x, x }, { y, y, y + (0.1f) * h, y + (0.1f) * h * hitPosition } }, BezierActionOffsetType.ABSOLUTE));
			
			scheduleTime = 1f / 30f; 
			// Pull the sign back down from the top of the hop
			signActions.addElement(new MoveAction(this, scheduleTime, new float[][] { { x, x, x }, { y + (0.1f) * h * hitPosition, y + (0.1f) * h * hitPosition, y + (-0.22f) * h * hitPosition } }, BezierActionOffsetType.ABSOLUTE));
			
			scheduleTime = 2f / 30f; 
			signActions.addElement(new MoveAction(this, scheduleTime, new float[][] { { x, x, x }, { y + (-0.22f) * h * hitPosition, y + (-0.3f) * h * hitPosition, y + (-0.3f) * h * hitPosition } }, BezierActionOffsetType.ABSOLUTE));
		 	// Slide the sign down by its full height
			scheduleTime = 0.2f;
			signActions.addElement(new MoveAction(this, scheduleTime, new float[][] { { x, x, x }, { y + (-0.30f) * h * hitPosition, y + (-0.3f) * h * hitPosition, y + h } }, BezierActionOffsetType.ABSOLUTE));
			
			
			// Hide the sign until it's reused.
			signActions.addElement(new CommonAction.RemoveFromParentAction(this));
			// Move the sign back to the initial position while it is removed
			signActions.addElement(new MoveAction(this, 0, new float[][] { { x }, { y } }, BezierActionOffsetType.ABSOLUTE)) ;
		} else {
			// The drift ends at 0.05, then the sign swings out on the side opposite the swing-in
			// and stays attached.
			float vibrationDuration = timeInterval;
			// Drift slowly while the sign is up
			signActions.addElement(new RotationAction(this, vibrationDuration, new float[] { 0, EASE_END_ROTATION * vibrationDuration, EASE_START_ROTATION, EASE_START_ROTATION }, BezierActionOffsetType.ABSOLUTE));
			
			// Swing the sign back out of view
			scheduleTime = 0.3f;
			signActions.addElement(new RotationAction(this, scheduleTime, new float[] { EASE_START_ROTATION, EASE_START_ROTATION, -((float) (Math.PI / 2) + hiddenRotation) }, BezierActionOffsetType.ABSOLUTE));
		}
		
		Action result = new SequenceAction(signActions);


		// Runs beside the sign: the glow is attached at 1/6 s, during the wobble, held about 0.133
		// s, then faded over 0.2 s and detached.
		if (glowSprite != null) {
			result = new CompositeAction(
				result,
				new SequenceAction(
					new WaitAction((0.5f) / 3),
					new CallFunctionAction(new Runnable() {
						public void run() {
							addSubview(glowSprite);
							// Opacity is reset because the previous run's fade left it at 0.
							glowSprite.setOpacity(1);
						}
					}),
					new WaitAction((0.4f) / 3),
					new FadeAction(glowSprite, 0.2f, 0),
					new CommonAction.RemoveFromParentAction(glowSprite)
				)
			);
		}

		return result;
	}

	/**
	 * timePerInterval is used only on the first call; later calls rewind and return the action
	 * built with that first value.
	 */
	public Action getRakeToTheFaceAction(float timePerInterval) {
		if (rakeToTheFaceAction == null) {
			rakeToTheFaceAction = makeRakeToTheFaceAction(timePerInterval, false, 0);
		} else {
			rakeToTheFaceAction.rewind();
		}
		return rakeToTheFaceAction;
	}
	
	/**
	 * Smack and hop are rebuilt on every call rather than cached.
	 */
	public Action getRakeToTheFaceAndSmackAction(float timePerInterval) {
		return makeRakeToTheFaceAction(timePerInterval, true, 1f);
	}
	
	public Action getRakeToTheFaceAndHopAction(float timePerInterval) {
		return makeRakeToTheFaceAction(timePerInterval, true, 0.5f);
	}
}
