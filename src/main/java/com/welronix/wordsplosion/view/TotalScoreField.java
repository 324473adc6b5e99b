/*
 * Shows the game score inside a bracket image with two same-sized, centred labels: a plain one for
 * the settled value and a glow one for animation. The constructor attaches only the background and
 * the glow label, then applies layout settings for the given style and records a rounded home
 * position. getTallyScoreAction counts the glow label up and hands the final text to the plain
 * label. updateDisplayInstantaneously skips that animation, pulseForever loops the glow, and
 * setupPosition cancels all running actions and moves the view back home.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.action.SoundAction;
import com.welronix.wordsplosion.action.TallyAction;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.misc.Utilities;

public class TotalScoreField extends View
{
	private Label plainLabel;
	private Label glowLabel;
	private ImageView background;

	public TotalScoreField(String style)
	{
		plainLabel = new Label();
		plainLabel.setText("0");

		glowLabel = new Label();
		glowLabel.setText("0");

		background = new ImageView("totalscore_bracket.ctx");
		addSubview(background);

		// The view and both labels take the background's size, so the centred text sits in the
		// middle of the bracket.
		int w = (int) background.getWidth();
		int h = (int) background.getHeight();
		setSize(w, h);

		plainLabel.setSize(w, h);
		glowLabel.setSize(w, h);

		plainLabel.setAlignment(AnchorAlignment.MIDDLE_CENTER);
		glowLabel.setAlignment(AnchorAlignment.MIDDLE_CENTER);

		// plainLabel is not attached here; it appears once a tally finishes or
		// updateDisplayInstantaneously runs.
		addSubview(glowLabel);
		setupTotalScoreField(style);
	}

	private void setupTotalScoreField(String style)
	{
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary(style, false);
		Utilities.configureLabel(plainLabel, dict.getDictionary("plainLabel"));
		Utilities.configureLabel(glowLabel, dict.getDictionary("glowLabel"));

		setAnchorPoint(0.5f, 0.5f);
		setPosition(Utilities.getPoint(dict, "pos"));
		Utilities.setPositionToInteger(this);
		// Stored after rounding, so setupPosition restores exactly this spot.
		myPosition = new Point(getX(), getY());
	}

	public Action getTallyScoreAction()
	{
		addSubview(glowLabel);
		glowLabel.setOpacity(1);
		plainLabel.removeFromParent();
		// The target score is read when this action is built, not when the tally runs. After a 0.1
		// s wait the plain label takes the tallied text, and the glow, kept in front, fades over
		// 11/30 s and is then detached.
		return new SequenceAction(	new SoundAction("point_tally.ogg"),
							new TallyAction(3.0f,glowLabel,0,Game.getGame().getScore()),
							new WaitAction(0.1f),
							new CallFunctionAction(new Runnable() { public void run() { plainLabel.setText(glowLabel.getText()); addSubview(plainLabel); bringSubviewToFront(glowLabel); }}),
							new FadeAction(glowLabel,11f/30f,0),
							new CommonAction.RemoveFromParentAction(glowLabel));
	}

	public void updateDisplayInstantaneously()
	{
		glowLabel.removeFromParent();
		addSubview(plainLabel);
		plainLabel.setText(String.valueOf(Game.getGame().getScore()));
	}

	public void pulseForever()
	{
		addSubview(glowLabel);
		glowLabel.setOpacity(0.0f);
		// Each cycle fades the glow from 0 to 1 and back over 0.6 s; only removeAllActions, as in
		// setupPosition, ends it.
		addAction(new RepeatForeverAction(new SequenceAction(new FadeAction(glowLabel,0.3f,1.0f),new FadeAction(glowLabel,0.3f,0.0f))));
	}

	private Point myPosition;

	public void setupPosition()
	{
		removeAllActions();
		setPosition(myPosition);
	}
}
