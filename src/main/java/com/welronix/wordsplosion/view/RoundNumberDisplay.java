/*
 * "Round N" text drops in from off screen, settles, and is later pulled back off. The constructor
 * builds the label and a glow copy from the layout, and sizes the view to the scaled label. It
 * centres the view horizontally at offscreenLocation and prepares an additive starburst sprite.
 * getInAction adds a flash and rotation, drops the text to finalY + driftDistance, then adds the
 * glow and sound while the text drifts to finalY. getOutAction moves from finalY back off screen
 * and removes the view, so it expects the in animation to have finished.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.Director;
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
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

public class RoundNumberDisplay extends View
{
	private Label label;
	private Label glow;
	private int offscreenLocation;
	private int driftDistance;
	private int finalY;
	private ImageView whiteStarburstSprite;
	private GameScene scene;
	
	public RoundNumberDisplay(GameScene gameScene, int roundNum)
	{
		super();
		scene = gameScene;

		String text = "Round " + roundNum;
		
		label = new Label();
		label.setText(text);
		glow = new Label();
		glow.setText(text);
		
		// The glow is not added here; the in action adds it after the drop and removes it once it
		// has faded.
		addSubview(label);
		
		// Must run before the sizing and positioning below, which read the label's scale and
		// offscreenLocation.
		setupRoundNumberDisplay();
		
		label.sizeToFit();
		glow.sizeToFit();
		// The view takes the label's scaled size, so the centre anchor puts the text's middle at
		// the set position.
		setSize(label.getWidth()*label.getScaleX(), label.getHeight()*label.getScaleY());
		setAnchorPoint(0.5f, 0.5f);
		setPosition(Director.nominalScreenSize.width/2, offscreenLocation);
		
		whiteStarburstSprite = new ImageView("starburst_white.ctx");
		// With blend factors of 1 the sprite's colour is added onto what lies beneath it.
		whiteStarburstSprite.getOpenGLState().setBlendFunction(1, 1, 1, 1);
		whiteStarburstSprite.setScaleX(2.0f);
		whiteStarburstSprite.setAnchorPoint(0.5f, 0.5f);
		// Placed where the text first lands at the end of the fast drop.
		whiteStarburstSprite.setPosition(Director.nominalScreenSize.width/2, finalY + driftDistance);
	}
	
	private void setupRoundNumberDisplay()
	{
		Dictionary layout = Layout.getDefaultProperties().getChildDictionary("GameScene.RoundNumberDisplay", false);
		
		Utilities.configureLabel(label, layout.getDictionary("label"));
		Utilities.configureLabel(glow, layout.getDictionary("glowLabel"));
		
		offscreenLocation = Utilities.getIntYValue(layout, "offscreenLocation");
		driftDistance = Utilities.getIntYValue(layout, "driftDistance");
		finalY = Utilities.getIntYValue(layout, "finalY");
	}

	
	/**
	 * Returns an action which plays the animation that brings the round number onscreen, including
	 * the starburst flash and the glow.
	 * @return An action that will play the animation.
	 */
	public Action getInAction() {
		final float x = Director.nominalScreenSize.width/2;
		return new CompositeAction(
				new CallFunctionAction(new Runnable(){
					public void run() {
						// Opacity is zeroed before the sprite joins the scene, so it fades up from
						// 0 to 0.5 over about 0.37 s, then out over 0.7 s, and is removed.
						whiteStarburstSprite.setOpacity(0);
						scene.addSubview(whiteStarburstSprite);
					}
				}), 
				new SequenceAction(
						new FadeAction(whiteStarburstSprite, 0.36666667f, 0.5f),
						new FadeAction(whiteStarburstSprite, 0.7f, 0.0f),
						new CommonAction.RemoveFromParentAction(whiteStarburstSprite)
				),
				new RotationAction(this, 1.7666667f, new float[] { -5f/100f, 0.0f }, BezierActionOffsetType.ABSOLUTE),
				new SequenceAction( 
						new MoveAction(this, 0.2f, new float[][] { {x, x}, {offscreenLocation, finalY + driftDistance} }, BezierActionOffsetType.ABSOLUTE), 
						new CallFunctionAction(new Runnable() {
							public void run()
							{
								addSubview(glow);
								SoundEffect.getSoundEffectNamed("new_round_ditty.ogg").play();
							}
						}),
						new CompositeAction(
								new SequenceAction(
										new WaitAction(0.3f),
										new FadeAction(glow, 0.36666667f, 0.0f), 
										new CommonAction.RemoveFromParentAction(glow)), 
								new MoveAction(this, 1.5666667f, new float[][] { {x, x}, {finalY + driftDistance, finalY} }, BezierActionOffsetType.ABSOLUTE))));
	}

	public Action getOutAction() {
		float x = Director.nominalScreenSize.width/2;
		// Takes 0.4/6 s (about 0.067 s) and always starts from finalY.
		return new SequenceAction( 
				new MoveAction(this, 0.4f/6f, new float[][] { {x, x}, {finalY, offscreenLocation} }, BezierActionOffsetType.ABSOLUTE), 
				new CommonAction.RemoveFromParentAction(this));
	}
}
