/*
 * Shows one letter slot of a guess: a blue dot while empty, and a colored orb with the letter when
 * filled, green when constant is true and purple otherwise. The constructor reads image offsets,
 * fonts, colors and label scale from the layout dictionary and sizes the holder around the orb.
 * setCharacter swaps which subviews are attached, optionally with short fades and a faint hint
 * letter, while setGlowing and setShowHighlighting control the glow image drawn between orb and
 * label.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.RepeatForeverAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.misc.Utilities;

public class LetterHolder extends View {
	private boolean constant;
	private ImageView blank, entered, glowSprite;
	private Label label;
	private char displayedCharacter;

	public LetterHolder(boolean constant) {
		setInteractionEnabled(false);

		blank = new ImageView("blue_dot.ctx");
		this.constant = constant;

		if (this.constant) {
			entered = new ImageView("orb_green.ctx");
			glowSprite = new ImageView("orb_green_glow.ctx");
		} else {
			entered = new ImageView("orb_purple.ctx");
			glowSprite = new ImageView("orb_purple_glow.ctx");
		}

		Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.GuessInputView.LetterHolder", false);

		blank.setPosition(Utilities.getPoint(dict, "blueDotOffset"));
		Point enteredPoint;
		Point glowSpritePoint;

		if (this.constant) {
			enteredPoint = Utilities.getPoint(dict, "greenOrbOffset");
		} else {
			enteredPoint = Utilities.getPoint(dict, "purpleOrbOffset");
		}

		if (this.constant) {
			// The glow offset falls back to the orb offset when the key is absent.
			glowSpritePoint = Utilities.getPoint(dict, "greenOrbGlowOffset", enteredPoint);
		} else {
			glowSpritePoint = Utilities.getPoint(dict, "purpleOrbGlowOffset", enteredPoint);
		}

		entered.setPosition(enteredPoint);
		glowSprite.setPosition(glowSpritePoint);
		// The size is the orb plus equal margins on both sides taken from its offset; a 40-wide
		// orb at x 4 gives width 48.
		setSize(entered.getWidth() + 2 * entered.getX(), entered.getHeight() + 2 * entered.getY());

		label = new Label();
		label.setAlignment(AnchorAlignment.MIDDLE_CENTER);
		float scale;

		if (this.constant) {
			label.setFont(dict.getFont("constantFont"));
			label.setPosition(Utilities.getPoint(dict, "constantLabelOffset"));
			scale = dict.getFloat("constantLabelScale", 1.0f);
			label.setColor(dict.getColor("constantLabelColor"));
		} else {
			label.setFont(dict.getFont("font"));
			label.setPosition(Utilities.getPoint(dict, "labelOffset"));
			scale = dict.getFloat("labelScale", 1f);
			label.setColor(dict.getColor("labelColor"));
		}
		label.setScale(scale);
		// Dividing by the scale makes the scaled label cover the whole holder, so MIDDLE_CENTER
		// alignment centers the letter in it.
		label.setSize(getWidth() / scale, getHeight() / scale);

		// Only the blank dot is attached at first; the orb, glow and label are inserted when
		// needed.
		addSubview(blank);
	}

	/**
	 * A c of 0 means empty; a nonzero answer then shows that letter as a hint at 0.25 opacity. The
	 * early return skips an unchanged character, except when answer is 0 while the label is at
	 * hint opacity, so a shown hint can still be cleared.
	 */
	public void setCharacter(char c, boolean animated, char answer) {
		if (c == displayedCharacter && (answer != 0 || label.getOpacity() != .25f)) {
			return;
		}
		displayedCharacter = c;

		// Without animation the subviews are swapped at once: empty keeps the dot at index 0 with
		// any hint label above it, and filled keeps the orb at index 0 with the label at index 1.
		if (!animated) {
			if (c == 0) {
				label.removeAllActions();
				label.removeFromParent();

				if (answer != 0) {
					label.setOpacity(.25f);
					label.setText(String.valueOf(answer));
				}

				entered.removeAllActions();
				entered.removeFromParent();

				glowSprite.removeAllActions();
				glowSprite.removeFromParent();

				insertSubview(blank, 0);

				if (answer != 0) {
					insertSubview(label, 1);
				}
			} else {
				label.setOpacity(1f);
				label.setText(String.valueOf(c));
				label.removeAllActions();
				blank.removeFromParent();
				glowSprite.removeFromParent();
				entered.removeAllActions();
				entered.setOpacity(1f);
				if (entered.getParentNode() == null) {
					insertSubview(entered, 0);
				}
				if (label.getParentNode() == null) {
					insertSubview(label, 1);
				}
			}
			return;
		}

		// Animated clear: the dot goes underneath while the orb and glow fade to 0 over 1/6 s and
		// then detach themselves; the label either fades out the same way or is replaced at once
		// by the hint.
		if (c == 0) {
			glowSprite.removeAllActions();
			entered.removeAllActions();
			insertSubview(blank, 0);
			if (glowSprite.getParentNode() == null) {
				insertSubview(glowSprite, 2);
			}
			entered.setOpacity(1f);
			glowSprite.setOpacity(1f);

			if (answer == 0) {
				label.addAction(new SequenceAction(new FadeAction(label, 1 / 6.0f, 0f), new CommonAction.RemoveFromParentAction(label)));
			} else {
				insertSubview(label, 3);
				label.setText(String.valueOf(answer));
				label.removeAllActions();
				label.setOpacity(.25f);
			}

			entered.addAction(new SequenceAction(new FadeAction(entered, 1 / 6.0f, 0f), new CommonAction.RemoveFromParentAction(entered)));

			glowSprite.addAction(new SequenceAction(new FadeAction(glowSprite, 1 / 6.0f, 0f), new CommonAction.RemoveFromParentAction(glowSprite)));
		} else {
			// Animated fill: the orb, glow and label appear at full opacity, with the glow between
			// orb and label, and then the glow fades out.
			label.setText(String.valueOf(c));

			blank.removeFromParent();
			entered.removeAllActions();
			glowSprite.removeAllActions();
			label.removeAllActions();
			if (entered.getParentNode() == null) {
				insertSubview(entered, 0);
			}
			if (glowSprite.getParentNode() == null) {
				insertSubview(glowSprite, 1);
			}
			if (label.getParentNode() == null) {
				insertSubview(label, 2);
			}

			entered.setOpacity(1f);
			glowSprite.setOpacity(1f);
			label.setOpacity(1f);

			// Constant holders also run a 0.1 s ScaleAction on the whole holder with values 1.2
			// and 1, and fade the glow more slowly, over 0.3 s.
			if (constant) {
				glowSprite.addAction(new SequenceAction(new CompositeAction(new ScaleAction(this, .1f, 1.2f, 1f), new FadeAction(glowSprite, .3f, 0f)),
						new CommonAction.RemoveFromParentAction(glowSprite)));
			} else {
				glowSprite.addAction(new SequenceAction(new FadeAction(glowSprite, 1 / 6.0f, 0f), new CommonAction.RemoveFromParentAction(glowSprite)));
			}

		}
	}

	/**
	 * Shows a steady glow at full opacity and clears any pulse or fade first; false detaches the
	 * glow.
	 */
	public void setGlowing(boolean glowing) {
		if (glowing) {
			glowSprite.removeAllActions();
			glowSprite.setOpacity(1f);
			if (glowSprite.getParentNode() == null) {
				insertSubview(glowSprite, 1);
			}
		} else {
			glowSprite.removeAllActions();
			glowSprite.removeFromParent();
		}
	}

	/**
	 * The animated flag only delegates to the unanimated path. Highlighting starts the glow at
	 * 0.75 opacity and pulses it between 0.25 and 0.75, half a second each way, until it is turned
	 * off; with wrong set to true, the glow is left unchanged.
	 */
	public void setShowHighlighting(boolean showHighlighting, boolean wrong, boolean animated) {
		if (animated) {
			setShowHighlighting(showHighlighting, wrong, false);
		} else {
			if (showHighlighting) {
				if (!wrong) {
					glowSprite.removeAllActions();
					if (glowSprite.getParentNode() == null) {
						insertSubview(glowSprite, 1);
					}
					glowSprite.setOpacity(.75f);
					glowSprite.addAction(new RepeatForeverAction(new SequenceAction(new FadeAction(glowSprite, .5f, .25f), new FadeAction(glowSprite, .5f, .75f))));
				}
			} else {
				glowSprite.removeAllActions();
				glowSprite.removeFromParent();
			}
		}
	}
}
