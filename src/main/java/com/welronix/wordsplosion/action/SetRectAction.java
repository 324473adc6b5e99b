/*
 * Moves an atlas sprite to Bezier-interpolated positions (channels 0 and 1) and scales it to
 * interpolated widths and heights (channels 2 and 3).
 */
package com.welronix.wordsplosion.action;

import com.welronix.ui.action.BezierAction;
import com.welronix.ui.view.AtlasSprite;

/**
 * Animates a sprite's position and size.
 *
 */
public class SetRectAction extends BezierAction
{
	private AtlasSprite sprite;

	public SetRectAction(float duration, AtlasSprite theSprite, float[][] controlPoints)
	{
		super(duration, controlPoints);
		sprite = theSprite;
	}

	@Override
	protected void update(float[] values)
	{		
		sprite.setPosition(values[0], values[1]);
		// Target size over the sprite's own size, so a width value of 100 on a 50-wide sprite
		// gives scale 2.
		float scaleX = values[2]/sprite.getWidth();
		float scaleY = values[3]/sprite.getHeight();
		sprite.setScale(scaleX, scaleY);		
	}
}
