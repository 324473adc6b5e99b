/*
 * Shows the game's correct-word count under a "Correct" caption, centred at the top inset. It
 * caches the shown value, and updateDisplay changes the labels only when the game's count differs.
 * The animated path fades in a glow copy, swaps the text at full glow, then enlarges and fades the
 * glow away. getPopOffAction switches anchors to the centre before scaling to zero; undoPopOff
 * reruns the layout setup.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.wordsplosion.game.Game;
import com.welronix.wordsplosion.misc.Utilities;

public class CorrectCounter extends View {
	
	private Label count;
	private Label countGlow;
	private Label correctLabel;
	
	/**
	 * Last value shown; repeated updates with an unchanged game count do nothing.
	 */
	private int displayed;
	
	public CorrectCounter()
	{
		displayed = Game.getGame().getCorrectWordCount();
		String text = String.valueOf(displayed);
		count = new Label();
		count.setText(text);
		
		countGlow = new Label();
		countGlow.setText(text);
		
		correctLabel = new Label();
		correctLabel.setText("Correct");
		
		addSubview(count);
		
		// countGlow is left out here; it is attached only while an animated update runs.
		addSubview(correctLabel);
		
		setupCorrectCounter();
	}
	
	private void setupCorrectCounter() {
		Dictionary dictionary = Layout.getDefaultProperties().getChildDictionary("GameScene.CorrectCounter", false);
		Utilities.configureLabel(count, dictionary.getDictionary("count"));
		Utilities.configureLabel(countGlow, dictionary.getDictionary("countGlow"));
		Utilities.configureLabel(correctLabel, dictionary.getDictionary("correctLabel"));
		
		float countYOffset = dictionary.getFloat("countYOffset", 0);
		
		correctLabel.sizeToFit();
		countGlow.setAnchorPoint(0, 0);
		count.setAnchorPoint(0, 0);
		count.setRotation(-0.04f);
		countGlow.setRotation(-0.04f);
		count.sizeToFit();
		countGlow.sizeToFit();
		// Centres the count under the scaled caption width and places it below the scaled caption
		// height plus countYOffset.
		count.setPosition(correctLabel.getWidth() * correctLabel.getScaleX() / 2f - count.getWidth() / 2f, countYOffset + correctLabel.getHeight() * correctLabel.getScaleY());
		countGlow.setPosition(count.getPosition());
		// The anchor moves to the centre after positioning, so the glow grows about its middle
		// during the animation.
		countGlow.setAnchorPoint(0.5f, 0.5f);
		Insets insets = dictionary.getInsets("insets");
		setSize(correctLabel.getWidth() * correctLabel.getScaleX(), correctLabel.getY() + correctLabel.getHeight() * correctLabel.getScaleY() + count.getHeight());
		setPosition((int) (Director.nominalScreenSize.width - getWidth()) / 2, insets.top);
	}
	
	public void updateDisplay(boolean animate)
	{
		final int now = Game.getGame().getCorrectWordCount();
		if (displayed != now)
		{
			displayed = now;
			final String text = String.valueOf(now);
			if (animate)
			{
				// Starts invisible at the count's scale so it covers the count exactly once faded
				// in.
				countGlow.setOpacity(0);
				float baseScale = count.getScaleY();
				countGlow.setScale(baseScale);
				addSubview(countGlow);
				
				addAction(new SequenceAction(
						new FadeAction(countGlow, 2 / 30f, 1),
						new CallFunctionAction(new Runnable() {
							public void run() {
								// Swapping text while the glow is fully opaque hides the change.
								countGlow.setText(text);
								count.setText(text);
								countGlow.sizeToFit();
								count.sizeToFit();
							}
						}),
						new CompositeAction(
								new FadeAction(countGlow, 15 / 30f, 0),
								new ScaleAction(countGlow, 15 / 30f, baseScale, 2 * baseScale)
							),
						new CommonAction.RemoveFromParentAction(countGlow)
					));

			}
			else
			{
				count.setText(text);
				count.sizeToFit();
			}
		}
	}
	
	public Action getPopOffAction()
	{
		float labelScale = correctLabel.getScaleX();
		float countScale = count.getScaleX();
		// The centred anchors remain after the action; undoPopOff relies on setupCorrectCounter to
		// lay the labels out again.
		correctLabel.setAnchorPoint(0.5f, 0.5f);
		count.setAnchorPoint(0.5f, 0.5f);
		return new CompositeAction(
				new ScaleAction(correctLabel, 5 / 30f, labelScale, 1.3f * labelScale, 0),
				new ScaleAction(count, 5 / 30f, countScale, 1.3f * countScale, 0)
			);
	}
	
	public void undoPopOff()
	{
		setupCorrectCounter();
	}
}
