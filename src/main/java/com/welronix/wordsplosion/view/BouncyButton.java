/*
 * Bounces in scale on press and release, on top of GlowButton's glow. A press stops running
 * actions and enlarges to 1.3 times the custom scale. On release it plays a bounce with a glow
 * fade if touchEnded recorded a click, otherwise it shrinks back; both then restart the looping
 * pulse if one exists. BouncyButtonAction chains entry or exit scaling after any bounce still
 * playing.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;

public class BouncyButton extends GlowButton {
	/**
	 * 13 frames at 30 per second, the length of the click bounce's scale steps (4+4+3+2).
	 */
	public static final float TOTAL_ANIMATION_TIME = 13 / 30f;
	private boolean pressed;
	private boolean clicked;
	private Action pulseAction;
	private Action currentAction;
	/**
	 * Base factor every animation multiplies, so bounces settle at this size rather than at 1.
	 */
	private float customScale = 1;
	
	public BouncyButton(String styleName)
	{
		super(styleName, false);
		
		setClickSound(SoundEffect.getSoundEffectNamed("button_press.ogg"));
		setAnchorPoint(0.5f, 0.5f);
	}
	
	public void setCustomScale(float scale) {
		customScale = scale;
		setScale(customScale);
	}
	
	public float getCustomScale() {
		return customScale;
	}
	
	protected void stateChanged(int oldState, int newState)
	{
		super.stateChanged(oldState, newState);
		if (newState != oldState) {
			// state bits: 2 is the pressed state, bit 4 is masked out
			if ((newState & ~4) == 2) {
				// Stopping a pulse or bounce here keeps it from overwriting the press scale on the
				// next frame.
				removeAllActions();
				currentAction = null;
				pressed = true;
				setScale(1.3f * customScale);
				
			} else if ((oldState & ~4) == 2){
				// clicked is reset so a later release without a fresh touchEnded plays the plain
				// shrink.
				if (pressed && clicked) {
					clicked = false;
					setGlow(1.0f);
					// Scale runs 1.3, 0.85, 1.05, 0.95, 1.0 times the custom scale over 13 frames,
					// while the glow waits 8 frames, fades over 6, then the pulse resumes.
					currentAction = new CompositeAction(
							new SequenceAction(
									new ScaleAction(this, 4 / 30f, 1.3f * customScale, .85f * customScale),
									new ScaleAction(this, 4 / 30f, .85f * customScale, 1.05f * customScale),
									new ScaleAction(this, 3 / 30f, 1.05f * customScale, .95f * customScale),
									new ScaleAction(this, 2 / 30f, .95f * customScale, 1.0f * customScale)
								),
							new SequenceAction(
									new WaitAction(8 / 30f),
									new GlowAction(6 / 30f, this, new float[][] { { 1.0f, 0.0f } }),
									new CallFunctionAction(restorePulseRunnable)
								)
							);
					addAction(currentAction);
				} else if (pressed) {
					currentAction = new CompositeAction(
							new ScaleAction(this, 3 / 30f, 1.3f * customScale, 1.0f * customScale),
							new SequenceAction(
									new GlowAction(3 / 30f, this, new float[][] { { 1.0f, 0.0f } }),
									new CallFunctionAction(restorePulseRunnable)
								)
							);
					addAction(currentAction);
				}
			} 
		}
	}
	
	public boolean touchEnded(Touch touch, TouchEvent event)
	{
		// True when the touch ends while the button is still in the pressed state; stateChanged
		// reads it to pick the bounce.
		clicked = (getState() & ~4) == 2;
		return super.touchEnded(touch, event);
	}
	
	public Action getOutAction(boolean forDeath)
	{
		ScaleAction scaleAction;
		if (!forDeath) {
			scaleAction = new ScaleAction(this, 4 / 30f, 1 * customScale, 0);
		} else {
			// For death the button swells to 1.3 before shrinking to zero.
			scaleAction = new ScaleAction(this, 5 / 30f, 1 * customScale, 1.3f * customScale, 0);
		}
		return new SequenceAction(scaleAction, 
						new CommonAction.RemoveFromParentAction(this));
	}
	
	public Action getInAction()
	{
		return new ScaleAction(this, 5 / 30f, 0, 1.3f * customScale, 1 * customScale);
	}

	public void pulse()
	{
		// Built and added once; later calls do nothing while the stored action exists.
		if (pulseAction == null)
		{
			pulseAction = new RepeatForeverAction(
					new SequenceAction(
						new GlowButton.GlowAction(1.0f, this, new float[][] { {0.0f, 1.0f} }),
						new GlowButton.GlowAction(1.0f, this, new float[][] { {1.0f, 0.0f} })
					)
				);
			
			addAction(pulseAction);
		}
	}
	
	private Runnable restorePulseRunnable = new Runnable() 
	{
		public void run() {
			if (pulseAction != null) {
				pulseAction.rewind();
				addAction(pulseAction);
			}
		}
	};
	
	public class BouncyButtonAction extends CommonAction
	{
		private boolean out;
		private boolean bulge;
		
		public BouncyButtonAction(boolean out, boolean bulge)
		{
			this.out = out;
			this.bulge = bulge;
		}
		
		
		@Override
		protected void doAction() {
			Action myAction;
			if (out)
				myAction = getOutAction(bulge);
			else
				myAction = getInAction();
			
			// A running bounce is rewound and replayed up to its elapsed time inside a new
			// sequence, so the in or out scaling follows it without a visible restart.
			if (currentAction != null && !currentAction.isDone())
			{
				removeAction(currentAction);
				float elapsed = currentAction.getElapsed();
				currentAction.rewind();
				currentAction = new SequenceAction(currentAction, myAction);
				currentAction.update(elapsed);
				addAction(currentAction);
			}
			else
			{
				currentAction = null;
				addAction(myAction);
			}
		}
		
		@Override
		public Action deepCopy() {
			return null;
		}
		
	}

}
