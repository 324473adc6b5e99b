/*
 * Counts a label's integer text from a start value up to a target, interpolating through the
 * Bezier base and rounding each frame.
 */
package com.welronix.wordsplosion.action;

import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.view.Label;

/**
 * Counts a label's number up to a target score
 *
 */
public class TallyAction extends BezierAction
{
	private Label label;
	private boolean resetFirstPoint;

	public TallyAction(float duration, Label tallyText, int targetScore)
	{
		super(duration, new float[][]{{0, targetScore}});
		label = tallyText;
		resetFirstPoint = true;
	}

	public TallyAction(float duration, Label tallyText, int initialScore, int targetScore)
	{
		super(duration, new float[][]{{initialScore, targetScore}});
		label = tallyText;
	}

	@Override
	protected void prepareForFirstUpdate()
	{
		// When only a target was given, the start is read from the label's current text;
		// non-numeric text leaves the start at 0 and only logs.
		if (resetFirstPoint)
		{
			try
			{
				controlPoints[0][0] = Integer.parseInt(label.getText().toString());
			}
			catch (NumberFormatException e)
			{
				System.out.println("Don't use a tally action on something that's not just a number: " + e);
			}
		}
	}

	@Override
	protected void update(float[] values)
	{
		// Adding 0.5 before the cast rounds non-negative values, so 41.6 shows as 42.
		label.setText(String.valueOf((int)(values[0] + 0.5f)));
	}

	public Action deepCopy()
	{
		return null;
	}

}
