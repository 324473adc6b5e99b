/*
 * Shows the current score and the high score as labels, each with a glow copy that is added only
 * while an animation runs. The shown values are kept apart from Game's values, so text changes
 * only when a value changes. Tallies count from the shown number to the new one. The constructor
 * and updateInstantaneously copy Game's values directly, while getTallyPointsAction builds the
 * animated update. getPopOffAction enlarges both labels around their centres, and undoPopOff puts
 * back the anchor, width and layout. Interaction is disabled.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.misc.Utilities;

public class ScoreDisplay extends View
{	
	private int displayedScore;                 // the displayedScore is the on-screen value of the score
	private int displayedHighScore;             // same for highscore
	private Label scoreValue;                 // text of the score
	private Label scoreValueGlow;
	private Label highValue;                  // text of the highscore
	private Label highValueGlow;
	private boolean displayedNewHighScore;
	
	public ScoreDisplay() 
	{
		super();
		// -1 differs from a score of 0, so the first set call below always writes the text.
		displayedScore = -1;
		displayedHighScore = -1;
		
		scoreValue = new Label();
		scoreValueGlow = new Label();
		highValue = new Label();
		highValueGlow = new Label();
		
		// Only the plain labels are added here; the glow labels join the view only during the
		// tally animations.
		addSubview(highValue);
		addSubview(scoreValue);
		
		setupScoreDisplay();
		
		setDisplayedHighScoreValue(Game.getHighScore());
		setDisplayedScoreValue(Game.getGame().getScore());
		
		setInteractionEnabled(false);
	}

	/**
	 * Position and configuration of the score and high score labels.  Used at display creation
	 * and on "undoPopOff".
	 */
	private void setupScoreDisplay()
	{
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.ScoreDisplay", false);

		Utilities.configureLabel(scoreValue, dict.getDictionary("scoreValue"));
		Utilities.configureLabel(scoreValueGlow, dict.getDictionary("scoreValueGlow"));
		Utilities.configureLabel(highValue, dict.getDictionary("highValue"));
		Utilities.configureLabel(highValueGlow, dict.getDictionary("highValueGlow"));

		Insets insets = Utilities.getInsets(Director.getKeyWindow(), dict, "insets");
		scoreValue.setPosition(insets.left, insets.top);
		scoreValueGlow.setPosition(scoreValue.getX(), scoreValue.getY());

		// The high score sits one scaled line below the score; for example, line height 40, Y
		// scale 0.5 and top inset 10 give highY = 30, truncated by the int cast.
		int scoreLineHeight = (int) (scoreValue.getFont().getLineHeight()*scoreValue.getScaleY());
		int highY = (int) (scoreLineHeight + insets.top);
		highValue.setPosition(insets.left, highY);
		highValueGlow.setPosition(highValue.getX(), highY);
	}
	
	public void updateInstantaneously()
	{
		setDisplayedHighScoreValue(Game.getHighScore());
		setDisplayedScoreValue(Game.getGame().getScore());
	}

	/**
	 * Resets the anchor points and sizes of the labels and reapplies the score display layout.
	 */
	public void undoPopOff() {
		// Puts back the top-left anchor and full-screen width that pop-off replaced with a centre
		// anchor and a fitted size, before the layout repositions the labels.
		scoreValue.setAnchorPoint(0, 0);
		highValue.setAnchorPoint(0, 0);
		
		scoreValue.setSize(Director.nominalScreenSize.width, scoreValue.getHeight());
		highValue.setSize(Director.nominalScreenSize.width, highValue.getHeight());
		
		setupScoreDisplay();
	}

	private void setDisplayedScoreValue(int value)              //update displayedScore value and redisplay
	{                                                               // if we need to
		if (displayedScore != value) {
			displayedScore = value;
			String scoreString = String.valueOf(value);
			scoreValue.setText(scoreString);
			scoreValueGlow.setText(scoreString);
		}
	}

	private void setDisplayedHighScoreValue(int value)          //update displayedHighScore value and redisplay
	{                                                               // if we need to
		if (displayedHighScore != value) {
			displayedHighScore = value;
			String highString = String.valueOf(value);
			highValue.setText(highString);
			highValueGlow.setText(highString);
		}
	}
	
	public Action getTallyPointsAction() {
		Action action, action2 = null;
		int newScore = Game.getGame().getScore();
		
		// A changed score counts up over 1 s while its glow fades in over 0.13 s, holds 0.87 s and
		// fades out over 0.13 s, 1.13 s in all. An unchanged score gets a zero-length wait, so
		// there is always a score part.
		if (newScore != displayedScore) {
			action = new CompositeAction(
					new TallyAction(1.0f, newScore, false), 
					new SequenceAction(
						new CallFunctionAction(new Runnable() {
							public void run() {
								addSubview(scoreValueGlow);
								scoreValueGlow.setOpacity(0);
							}
						}), 
						new FadeAction(scoreValueGlow, 0.13333334f, 1), 
						new WaitAction(0.8666667f), 
						new FadeAction(scoreValueGlow, 0.13333334f, 0), 
						new CommonAction.RemoveFromParentAction(scoreValueGlow)));
		} else {
			action = new WaitAction(0);
		}
		
		// Captured when the action is built, so the runnable writes the high score as it was at
		// that moment.
		final int value = Game.getHighScore();
		// The flag is never cleared here, so the new-high-score flourish plays at most once per
		// ScoreDisplay. Its 1 s wait lines up with the score tally.
		if (Game.getGame().isNewHighScore() && !displayedNewHighScore) {
			displayedNewHighScore = true;
			action2 = new SequenceAction( 
					new WaitAction(1.0f), 
					new CallFunctionAction(new Runnable() {
						public void run() {
							highValueGlow.setOpacity(0);
							addSubview(highValueGlow);
						}
					}), 
					new FadeAction(highValueGlow, 0.4f/6f, 1), 
					new CallFunctionAction(new Runnable() {
						public void run() {
							setDisplayedHighScoreValue(value);
							// Sized to the new text and anchored at its centre, so the 2x scale-up
							// grows from the middle.
							highValueGlow.sizeToFit();
							highValueGlow.setAnchorPoint(0.5f, 0.5f);
						}
					}), 
					new CompositeAction(
							new ScaleAction(highValueGlow, 0.5f, highValue.getScaleX(), 2*highValue.getScaleX()), 
							new FadeAction(highValueGlow, 0.5f, 0)), 
					new CommonAction.RemoveFromParentAction(highValueGlow));
		} else if (value != displayedHighScore) {
			action2 = new TallyAction(1, value, true);
		}

		if (action2 != null) {
			return new CompositeAction(action, action2);
		} else {
			return action;
		}
	}
	
	public Action getPopOffAction() {
		// Scales are read when the action is built; each label grows to 1.3 times that over 1/6 s.
		final float scoreScaleY = scoreValue.getScaleY();
		final float highScoreScaleY = highValue.getScaleY();
		
		return new CompositeAction( 
			new CallFunctionAction(new Runnable() {
				public void run() {
					scoreValue.sizeToFit();
					highValue.sizeToFit();
					// After sizeToFit a centre anchor makes each label grow around the middle of
					// its own text, which undoPopOff later resets.
					scoreValue.setAnchorPoint(0.5f, 0.5f);
					highValue.setAnchorPoint(0.5f, 0.5f);
				}
			}), 
			new ScaleAction(scoreValue, 0.16666667f, scoreScaleY, 1.3f*scoreScaleY, 0), 
			new ScaleAction(highValue, 0.16666667f, highScoreScaleY, 1.3f*highScoreScaleY, 0));
	}

	private class TallyAction extends BezierAction {
		boolean setHighScore;
		
		// target is the target score value.
		public TallyAction(float time, int target, boolean setHS) {
			// One curve dimension from 0 to target; prepareForFirstUpdate replaces the 0.
			super(time, new float[][] { { 0, target } });
			setHighScore = setHS;
		}

		@Override
		protected void prepareForFirstUpdate() {
			if (setHighScore) {
				// The start is read when the action first updates, not when it is built, so the
				// count begins from whatever is shown then.
				controlPoints[0][0] = displayedHighScore;
			} else {
				controlPoints[0][0] = displayedScore;
			}
		}

		@Override
		protected void update(float[] point) {
			if (setHighScore) {
				// Adding 0.5 before the int cast rounds to the nearest number; for example, 41.6
				// becomes 42.1 and then 42.
				setDisplayedHighScoreValue((int)(point[0] + 0.5f));			// round to nearest
			} else {
				setDisplayedScoreValue((int)(point[0] + 0.5f));				// round to nearest
			}
		}
		
	}
}
