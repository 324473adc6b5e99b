/*
 * GlowButton adds a glow image to a button. setGlow controls its opacity, inserting it at subview
 * index 1 when the value is positive and removing it otherwise. The glow uses the background for
 * the current state with bit 2 set, and it is reloaded when bit 4 of the state changes. GlowAction
 * drives setGlow from its first curve value.
 */
package com.welronix.wordsplosion.view;

import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.view.ImageView;

public class GlowButton extends Button {
	protected ImageView glowSprite;
	private boolean wasSelected;

	public GlowButton(String style, boolean extendsDefaultStyle) {
		super(style);
		glowSprite = new ImageView(getBackgroundForState(2));
	}

	public void setGlow(float glowPercent) {
		if (glowPercent > 0) {
			glowSprite.setOpacity(glowPercent);
			// Inserts the glow only if it has no parent yet, so repeated positive values just
			// change its opacity.
			if (glowSprite.getParentNode() == null) {
				insertSubview(glowSprite, 1);
			}
		} else {
			glowSprite.removeFromParent();
		}
	}

	@Override
	protected void stateChanged(int oldState, int newState) {
		boolean selected = ((newState & 4) != 0);
		if (selected != wasSelected) {
			wasSelected = selected;
			// & binds tighter than |, so the state passed is (newState & 4) | 2, which is 2 or 6.
			glowSprite
					.setImage(getBackgroundForState((newState
							& 4 | 2)));
		}
		super.stateChanged(oldState, newState);
	}

	@Override
	public boolean click() {
		// A click is refused while interaction is disabled or while the button is not in a scene.
		if (!isInteractionEnabled() || getScene() == null) {
			return false;
		}
		return super.click();
	}

	public static class GlowAction extends BezierAction {
		private GlowButton glowButton;

		public GlowAction(float duration, GlowButton button,
				float[][] controlPoints) {
			super(duration, controlPoints);
			this.glowButton = button;
		}

		/**
		 * values[0] becomes the glow opacity, and a value of 0 or less removes the glow.
		 */
		@Override
		protected void update(float[] values) {
			glowButton.setGlow(values[0]);
		}

		// This action cannot be copied.
		@Override
		public Action deepCopy() {
			return null;
		}
	}
}
