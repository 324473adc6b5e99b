package com.welronix.wordsplosion.action;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.wordsplosion.view.BouncyButton;
import com.welronix.wordsplosion.view.FloatingView;

import java.util.Vector;

/**
 * data members and functions that can be used by many action to animate game objects
 *
 */
public class AnimationUtilities {
	/**
	 * Make a composition of pop-out animations.
	 * 
	 * @param viewsAndDelays  pairs of: {@link View}, delay between this and last object (as Number), any pattern of views and delays may be used
	 * @return the common actions that animate these views popping out
	 */
	public static Action makeGenericPopOutAnimationsGeneric(Object ... viewsAndDelays)
	{
		return makeGenericPopAnimations(false, null, false, viewsAndDelays);
	}

	/**
	 * Make a composition of pop-out animations.  If adjustWaitTime is <b>true</b>, and one of the Views is the
	 * <code>animatingOutDueToPressedButton</code>, then the times will be adjusted so that the other
	 * buttons wait for the pressed button to bounce and shrink.
	 * This will set a time of <b>0.433f</b> seconds after the last pop-out animation starts.
	 * 
	 * @param animatingOutDueToPressedButton  (optional)  the view with the pressed button
	 * @param adjustWaitTime  whether to adjust the wait time.  Only matters if there is a view in <code>viewsAndDelays</code>
	 * that matches <code>animatingOutDueToPressedButton</code>
	 * @param viewsAndDelays  pairs of: {@link View}, delay between this and last object (as Number), any pattern of views and delays may be used
	 * @return the common actions that animate these views popping out
	 */
	public static Action makeGenericPopOutAnimationsAdjustWaitOption(BouncyButton animatingOutDueToPressedButton, boolean adjustWaitTime, Object ... viewsAndDelays) {
		return makeGenericPopAnimations(false, animatingOutDueToPressedButton, adjustWaitTime, viewsAndDelays);
	}

	/**
	 * Make a composition of pop-in animations.
	 * 
	 * @param viewsAndDelays  pairs of: {@link View}, delay between this and last object (as Number), any pattern of views and delays may be used
	 *  @return the common actions that animate these views popping in
	 */
	public static Action makeGenericPopInAnimations(Object ... viewsAndDelays)
	{
		return makeGenericPopAnimations(true, null, false, viewsAndDelays);
	}

	/**
	 * Make a composition of pop-in or pop-out animations.
	 * 
	 * @param in  whether we're popping in or out
	 * @param animatingOutDueToPressedButton  (optional)  the view with the pressed button (may be null)
	 * @param adjustWaitTime  whether to adjust the wait time.  Only matters if there is a view in <code>viewsAndDelays</code>
	 * that matches <code>animatingOutDueToPressedButton</code>
	 * @param viewsAndDelays  pairs of: {@link View}, delay between this and last object (as Number), any pattern of views and delays may be used
	 * @return the common actions that animate these views popping
	 */
	private static Action makeGenericPopAnimations(boolean in, BouncyButton animatingOutDueToPressedButton, boolean adjustWaitTime, Object[] viewsAndDelays)
	{
		float delay = 0.0f;

		// The pressed button's own delay is summed first, so the other views wait until 0.43333334
		// seconds after it starts. For example, 0.1 of delay before it gives an extra wait of
		// 0.33333334.
		if (adjustWaitTime)
		{
			for (int i = 0; i < viewsAndDelays.length; i++)
			{
				// Delays after the pressed button are not counted here; the scan stops at that
				// button.
				if (!(viewsAndDelays[i] instanceof View))
					delay +=  PropertyListFetcher.convertToFloat(viewsAndDelays[i], 0.0f);
				else if (viewsAndDelays[i] == animatingOutDueToPressedButton)
					break;
			}
			// If the pressed button already starts at least 0.43333334 seconds in, no extra wait
			// is added.
			if (delay < 0.43333334f)
				delay = 0.43333334f - delay;
			else
				delay = 0.0f;
		}

		Vector<Action> toComposite = new Vector<Action>();
		for (int i = 0; i < viewsAndDelays.length; i++)
		{
			if (viewsAndDelays[i] instanceof View)
			{
				View view = (View)viewsAndDelays[i];
				Action action;
				if (!in)
				{
					Action out;
					if (animatingOutDueToPressedButton == view)
					{
						out = animatingOutDueToPressedButton.getOutAction(false);
					}
					else
					{
						// Grows to 1.3 and then shrinks to 0 over one sixth of a second.
						out = new ScaleAction(view, 0.16666667f, 1.0f, 1.3f, 0.0f);
					}
					// Every view, including the pressed button, starts after the same adjusted
					// delay plus its preceding delays, and is removed from its parent once it has
					// shrunk.
					action = new SequenceAction(new WaitAction(delay), out, new CommonAction.RemoveFromParentAction(view));
				}
				else
				{
					action = new ScaleAction(view, 0.16666667f, 0.0f, 1.3f, 1.0f);
					// A zero delay skips the wait so the pop-in starts at once.
					if (delay != 0.0f)
					{
						action = new SequenceAction(new WaitAction(delay), action);
					}
				}
				toComposite.addElement(action);
			}
			else
			{
				// Delays add up, so each view waits for the sum of all delays listed before it.
				delay += PropertyListFetcher.convertToFloat(viewsAndDelays[i], 0.0f);
			}
		}

		return new CompositeAction(toComposite);
	}

	/**
	 * Pop animations where the final size is not itself.  That is, each {@link View} in <b>viewsScalesAndDelays</b> is
	 * followed by its final scale (as Float); any other entries are delays (as Number) added before the following views.
	 * 
	 * @param viewsScalesAndDelays  the list of views, scale sizes, and delays 
	 * @return the common actions that animate these views popping out
	 */
	public static Action makeScaledPopOutAnimations(Object ... viewsScalesAndDelays)
	{
		return makeScaledPopAnimations(false, viewsScalesAndDelays);
	}

	/**
	 * Pop animations where the final size is not itself.  That is, each {@link View} in <b>viewsScalesAndDelays</b> is
	 * followed by its final scale (as Float); any other entries are delays (as Number) added before the following views.
	 * 
	 * @param viewsScalesAndDelays  the list of views, scale sizes, and delays 
	 * @return the common actions that animate these views popping in
	 */
	public static Action makeScaledPopInAnimations(Object ... viewsScalesAndDelays)
	{
		return makeScaledPopAnimations(true, viewsScalesAndDelays);
	}

	/**
	 * Pop animations where the final size is not itself.  That is, each {@link View} in <b>viewsEtc</b> is
	 * followed by its final scale (as Float); any other entries are delays (as Number) added before the following views.
	 * 
	 * @param in  whether to pop in or pop out
	 * @param viewsEtc  the list of views, scale sizes, and delays
	 * @return the common actions that animate these views popping
	 */
	private static Action makeScaledPopAnimations(boolean in, Object[] viewsEtc) {

		float delay = 0.0f;
		Vector<Action> toComposite = new Vector<Action>();
		for (int i = 0; i < viewsEtc.length; i++)
		{
			if (viewsEtc[i] instanceof View)
			{
				// Each view must be followed by a Float; a missing entry throws an index error and
				// any other type throws a cast error.
				float scale = (Float)viewsEtc[i + 1];
				View view = (View)viewsEtc[i];
				Action action;
				if (!in)
				{
					action = new SequenceAction(new WaitAction(delay), new ScaleAction(view, 0.16666667f,
							scale, 1.3f * scale, 0.0f), new CommonAction.RemoveFromParentAction(view));
				}
				else
				{
					action = new ScaleAction(view, 0.16666667f, 0.0f, 1.3f * scale, scale);
					if (delay != 0.0f)
					{
						action = new SequenceAction(new WaitAction(delay), action);
					}
				}
				// Skips the scale entry just read so that it is not treated as a delay.
				i++;
				toComposite.addElement(action);
			}
			else
				delay += PropertyListFetcher.convertToFloat(viewsEtc[i], 0.0f);
		}
		return new CompositeAction(toComposite);
	}


	/**
	 * Make a composition of drop animations for sprites falling to the given y coordinate.  The wait before each
	 * view drops depends on its vertical position and its horizontal distance from the screen center.
	 * It will also remove these views from their parents.  Thus, there is no need to add in additional
	 * Action.removeFromParent() actions.
	 * 
	 * @param dropY  the y coordinate after which the view of interest is off the screen
	 * @param views  the views that need to fall down
	 * @return common action that animates the views dropping
	 */
	public static Action makeGenericDropAnimations(int dropY, View ... views)
	{
		Vector<Action> toComposite = new Vector<Action>();
		// Runs first, turning off the floating motion so it does not fight the drop.
		toComposite.addElement(new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < views.length; i++) {
							if (views[i] instanceof FloatingView) {
								((FloatingView) views[i]).setAnimating(false);
							}
						}
					}
		}));
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int i;
		for (i = 0; i < views.length; i++) {
			int y = (int)views[i].getY();
			if (y < minY)
			{
				minY = y;
			}
			if (y > maxY)
			{
				maxY = y;
			}
		}
		// Views that are higher (smaller y) wait longer, up to 0.3 seconds for the topmost one; if
		// all share one y, the vertical delay is zero.
		int range = maxY - minY;
		float delayFactor;
		if (minY < maxY)
			delayFactor = 0.3f/(maxY - minY);
		else
			delayFactor = 0.0f;
		// Views farther from the horizontal center wait up to 0.3 more seconds. For example, with
		// a width of 480, a view at x 0 waits 0.3 and one at x 240 waits 0.
		int halfWidth = (int)Director.nominalScreenSize.width/2;
		float xDelayFactor = 0.3f/halfWidth;

		for (i = 0; i < views.length; i++) {
			int y = (int)views[i].getY();
			int x = (int)views[i].getX();
			// A view already below the drop line cannot rise to it ballistically, so it is moved
			// there in a tenth of a second instead.
			if (y > dropY)
			{ // just move to the drop line and remove the sprite
				toComposite.addElement(
						new SequenceAction(
								new WaitAction((range - (y - minY)) * delayFactor
										+ Math.abs(x - halfWidth) * xDelayFactor),
								new MoveAction(views[i], 0.1f, new float[][] { { x,x }, { y, (dropY + views[i].getHeight()*0.5f) } }, BezierActionOffsetType.FIRST_POINT_UNKNOWN),
								new CommonAction.RemoveFromParentAction(views[i])));
			}
			else // otherwise fall ballistically under gravity
			{
				toComposite.addElement(
						new SequenceAction(
								new WaitAction((range - (y - minY)) * delayFactor
										+ Math.abs(x - halfWidth) * xDelayFactor),
								new BallisticMoveAction(views[i], x, y, x, (dropY + views[i].getHeight()*0.5f), 0, BallisticMoveAction.GRAVITY),
								new CommonAction.RemoveFromParentAction(views[i])));
			}
		}
		return new CompositeAction(toComposite);
	}

	/**
	 * A generic explosion jump action.  Each view flies ballistically from its starting center
	 * to its ending center.
	 * 
	 * @param startingCenters  the starting centers of the floating views
	 * @param endingCenters  the ending centers of the floating views
	 * @param velocityFactors  the velocities at which to "explode"
	 * @param letters  the floating views that will be "exploding"
	 * @return a composite action that plays a sound and animates the given views in the given directions
	 */
	public static Action makeGenericTextExplodeAction(Point[] startingCenters, Point[] endingCenters, float[] velocityFactors, View[] letters)
	{
		return makeSpecialTextExplodeAction(startingCenters, endingCenters, velocityFactors, letters, null, null);
	}
	
	/**
	 * A special explosion jump animation that can rotate the views and start some of them later.
	 * Each view flies ballistically from its starting center to its ending center.
	 * 
	 * @param startingCenters  the starting centers of the floating views
	 * @param endingCenters  the ending centers of the floating views
	 * @param velocityFactors  the velocity factor along a jump for each {@link View}
	 * @param letters  the views animating exploding
	 * @param targetRotations  the target rotation for each {@link View}, may be null
	 * @param startOffsets  whether to start any of the view's motion later, may be <b>null</b>
	 * @return an action animating the exploding views
	 */
	public static Action makeSpecialTextExplodeAction(Point[] startingCenters, Point[] endingCenters, float[] velocityFactors, View[] letters, float[] targetRotations, float startOffsets[])
	{
		// A negative velocity means upward, taken from the screen height.
		float baseVelocity = Director.nominalScreenSize.height * -0.5f * (float) Math.sqrt(1.8); // base initial upward velocity
		Vector<Action> actions = new Vector<Action>();
		// The sound plays once the quickest letter lands, but never later than 30 seconds.
		float shortest = 30.0f;
		// All arrays must be at least as long as startingCenters; each index describes one letter.
		for (int i = 0; i < startingCenters.length; i++) {
			Vector<Action> toSequence = new Vector<Action>();
			float x = startingCenters[i].x, y = startingCenters[i].y, outX = endingCenters[i].x, outY = endingCenters[i].y;
			if (startOffsets != null && startOffsets[i] > 0)
				toSequence.addElement(new WaitAction(startOffsets[i]));
			// Throws IllegalArgumentException if the end point cannot be reached with this
			// velocity.
			Action fly = new BallisticMoveAction(letters[i], x, y, outX, outY, velocityFactors[i] * baseVelocity, BallisticMoveAction.GRAVITY);
			float flyTime = fly.getDuration();
			if (flyTime < shortest)
				shortest = flyTime;
			if (targetRotations != null && targetRotations[i] != 0)
				fly = new CompositeAction(fly, new RotationAction(letters[i], flyTime, 0, targetRotations[i]));
			toSequence.addElement(fly);
			toSequence.addElement(new CommonAction.RemoveFromParentAction(letters[i]));
			actions.addElement(new SequenceAction(toSequence));
		}
		actions.addElement(new SequenceAction(new WaitAction(shortest), new SoundAction("correct_letter_bounce.ogg")));
		return new CompositeAction(actions);
	}


}
