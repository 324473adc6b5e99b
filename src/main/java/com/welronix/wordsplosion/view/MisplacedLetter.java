/*
 * A purple letter orb sits at reduced opacity and can be dragged out by the player. A touch builds
 * a DraggedLetter in the game scene and hides the orb without animation. Later touch moves, ends
 * and cancels go to that dragged letter. The orb comes back when the dragged letter is accepted by
 * a BottomPanel or has finished animating back to it. Layout values are read once in the static
 * block. The scale setters fold in a vertical squish factor from the scene, while getScaleY still
 * reports the unsquished value.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.action.SoundAction;
import com.welronix.wordsplosion.misc.AnalyticsHelper;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.scene.GameScene;

import java.util.List;

public class MisplacedLetter extends View implements DraggedLetter.Source, InverseSquishable {
	/**
	 * The holder is told true when the animated hide swaps to the glow, and false when the fade-in
	 * or animated unhide action runs its closing callback.
	 */
	public static interface MisplacedLetterHolder {
		public void setLetterInFrontOfBracket(MisplacedLetter letter, boolean inFront);
	}

	private static final float MISPLACED_OPACITY = 0.7f;

	/**
	 * The static block overwrites these starting points with the layout's "positions" list, which
	 * needs at least four entries or List.get throws IndexOutOfBoundsException.
	 */
	public static final Point [] POSITIONS = new Point[] { new Point(100, 590), new Point(180, 570), new Point(448, 570), new Point(546, 618) };
	/**
	 * curSquishAmount multiplies the real Y scale; normalScaleY is the Y scale before squish, and
	 * getScaleY returns it.
	 */
	float curSquishAmount;
	float normalScaleY;
	private MisplacedLetterHolder holder;
	private ImageView background;
	private ImageView backgroundGlow;
	private Label letter;
	private DraggedLetter draggedLetter;
	private GameScene gameScene;
	private Action flashAction;

	private static final Point labelOffset;
	private static final Point normalOffset;
	private static final Point glowOffset;
	private static final float NORMAL_SCALE;
	private static final float FALL_FINAL_SCALE;
	private boolean hidden;
	/**
	 * One scratch point shared by every instance; each source getter resets it to the origin
	 * before converting it.
	 */
	private static final Point tempPoint = new Point();

	static
	{
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.MisplacedLetter", false);
		List<Point> positionList = Utilities.getListOfPoints(dict, "positions");
		for (int i=0; i<POSITIONS.length; i++)
			POSITIONS[i].set(positionList.get(i));
		labelOffset = Utilities.getPoint(dict, "labelOffset");
		NORMAL_SCALE = dict.getFloat("scale");
		normalOffset = dict.getPoint("normalOffset", 0, 0);
		glowOffset = dict.getPoint("glowOffset", 0, 0);

		dict = Layout.getDefaultProperties().getChildDictionary("GameScene.FlyingLetter", false);
		// Taken from the FlyingLetter layout; the fade-in and both animated hide paths scale
		// between this value and NORMAL_SCALE.
		FALL_FINAL_SCALE = dict.getFloat("rightFinalScale");
	}

	public MisplacedLetter(GameScene scene, String character, MisplacedLetterHolder letterHolder) {
		super();

		// Both start at 1 so the setScale call below stores NORMAL_SCALE unchanged; setScale
		// multiplies by curSquishAmount, so this must come first.
		curSquishAmount = normalScaleY = 1;

		gameScene = scene;
		holder = letterHolder;

		background = new ImageView("orb_purple.ctx");
		backgroundGlow = new ImageView("orb_purple_glow.ctx");
		letter = new Label("GameScene.MisplacedLetter.label");
		letter.setText(character);

		addSubview(background);
		// Runs while the background is the only subview; the label below then takes this view's
		// width and height.
		sizeToFit();
		addSubview(backgroundGlow);
		background.setPosition(normalOffset);
		backgroundGlow.setPosition(glowOffset);

		addSubview(letter);
		letter.setSize(getWidth(), getHeight());
		letter.setAlignment(AnchorAlignment.MIDDLE_CENTER);
		letter.setPosition(labelOffset);
		letter.setAnchorPoint(0.5f, 0.5f);
		letter.setScale(Layout.getDefaultProperties().getChildDictionary("GameScene.MisplacedLetter", false).getFloat("labelScale", 1));
		setOpacity(MISPLACED_OPACITY);
		setScale(NORMAL_SCALE);
		// Registers this view with the scene as an inverse-squish item.
		scene.addInverseSquishItem(this);
	}

	public Action getFadeInAction() {
		// The scale jumps to FALL_FINAL_SCALE as soon as this is called, before the returned
		// action runs. The first runnable zeroes the background and fully lights the glow, so over
		// 0.25 s the background fades up to 1, the glow down to 0.3, and the scale grows back to
		// NORMAL_SCALE.
		setScale(FALL_FINAL_SCALE);
		return new CompositeAction(
				new CallFunctionAction(new Runnable() {
					public void run() {
						background.setOpacity(0);
						backgroundGlow.setOpacity(1);
					}
				}),
				new FadeAction(background, 0.25f, 1), 
				new FadeAction(backgroundGlow, 0.25f, 0.3f), 
				new ScaleAction(this, 0.25f, FALL_FINAL_SCALE, NORMAL_SCALE),
				new CallFunctionAction(new Runnable() {
					public void run() {
						holder.setLetterInFrontOfBracket(MisplacedLetter.this, false);
					}
				}));
	}

	public float getSourceXForLetter(DraggedLetter letter) {
		tempPoint.set(0, 0);
		// Converts the orb's local origin into the scene container's coordinates, so the dragged
		// letter gets a position in the space it is drawn in.
		View.convertPoint(tempPoint, this, gameScene.getContainerView(), tempPoint);
		return tempPoint.x;
	}

	public float getSourceYForLetter(DraggedLetter letter) {
		tempPoint.set(0, 0);
		View.convertPoint(tempPoint, this, gameScene.getContainerView(), tempPoint);
		return tempPoint.y;
	}

	public float getSourceWidthForLetter(DraggedLetter letter) {
		return getWidth() * getScaleX();
	}

	public float getSourceHeightForLetter(DraggedLetter letter) {
		// getScaleY is overridden to return the unsquished scale, so this height ignores any
		// current squish.
		return getHeight() * getScaleY();
	}

	public void draggedLetterWillBeAccepted(DraggedLetter letter) {
	}

	public void draggedLetterWasAccepted(DraggedLetter letter) {
		// this works, but is sort of specific...
		if (letter.getTarget() instanceof BottomPanel)
			setHidden(false, false);
	}

	public boolean draggedLetterShouldAnimateBackToSource(DraggedLetter letter) {
		// Because this is always true, a letter that no target accepts returns, and
		// draggedLetterDidAnimateBackToSource then unhides the orb.
		return true;
	}

	public void draggedLetterWillAnimateBackToSource(DraggedLetter letter) {
	}

	public void draggedLetterDidAnimateBackToSource(DraggedLetter letter) {
		setHidden(false, false);
	}

	public boolean touchBegan(Touch touch, TouchEvent event) {
		// The dragged copy takes the label's text and the scene's drag targets, and is added to
		// the scene so it can move past this view's bounds.
		draggedLetter = new DraggedLetter(gameScene, letter.getText().toString(), this, gameScene.getDragTargets());
		gameScene.addSubview(draggedLetter);
		// Hidden without animation, so during the drag the dragged copy is the only visible
		// letter.
		setHidden(true, false);
		draggedLetter.beginDragging(touch, event, true);
		
		AnalyticsHelper.logAnalyticsEvent("Letter Dragged", Utilities.makeHashtableWithObjectsAndKeys("MisplacedLetter", "type"));
		
		return true;
	}

	public boolean touchMoved(Touch touch, TouchEvent event) {
		if (draggedLetter != null)
			draggedLetter.touchMoved(touch, event);
		return true;
	}

	public boolean touchEnded(Touch touch, TouchEvent event) {
		if (draggedLetter != null)
		{
			draggedLetter.touchEnded(touch, event);
			draggedLetter = null;
		}
		return true;
	}

	public boolean touchCanceled(Touch touch, TouchEvent event) {
		if (draggedLetter != null)
		{
			draggedLetter.touchCanceled(touch, event);
			draggedLetter = null;
		}
		return true;
	}

	public boolean getHidden() {
		return hidden;
	}

	public void setHidden(boolean b, boolean animate) {
		// Calls that repeat the current state do nothing. The flag changes at once, even while an
		// animation is still playing it out.
		if (hidden != b)
		{
			hidden = b;

			// Finishes any running hide, unhide or fade so it cannot fight the new state.
			finishAllActions();
			
			if (animate)
			{
				if (b)
				{
					// Plays the pop sound and grows 10% over 0.4/6 s (about 0.067 s). It then
					// moves in front of the bracket and swaps the background for the glow. Over
					// 1.2/6 s (0.2 s) it scales FALL_FINAL_SCALE to NORMAL_SCALE while fading to
					// 0, then sets the glow to 0.3 with zero duration and turns visibility off.
					addAction(new SequenceAction(
                            new SoundAction("letter_pop_off.ogg"),
							new ScaleAction(this, 0.4f/6f, NORMAL_SCALE, NORMAL_SCALE*1.1f), 
							new CallFunctionAction(new Runnable()
							{
								public void run()
								{
									holder.setLetterInFrontOfBracket(MisplacedLetter.this, true);
									backgroundGlow.setOpacity(1);
									background.setOpacity(0);
								}
							}), 
							new CompositeAction(new ScaleAction(this, 1.2f/6f, FALL_FINAL_SCALE, NORMAL_SCALE), 
									new FadeAction(this, 1.2f/6f, 0)), 
							new FadeAction(backgroundGlow, 0, 0.3f), 
							new CommonAction.ChangeVisibilityAction(this, false)));
				}
				else
				{
					// The view is made visible at opacity 0 with only the glow lit. Over 0.2 s the
					// scale, glow, background and view opacity then ease back to their resting
					// values before the holder is told false.
					setOpacity(0);
					background.setOpacity(0);
					setVisible(true);
					backgroundGlow.setOpacity(1);
					addAction(new SequenceAction(
							new CompositeAction(
									new ScaleAction(this, 1.2f/6f, FALL_FINAL_SCALE, NORMAL_SCALE), 
									new FadeAction(backgroundGlow, 1.2f/6f, 0.3f),
									new FadeAction(background, 1.2f/6f, 1), 
									new FadeAction(this, 1.2f/6f, MISPLACED_OPACITY)), 
							new CallFunctionAction(new Runnable()
							{
								public void run()
								{
									holder.setLetterInFrontOfBracket(MisplacedLetter.this, false);
								}
							})));
				}
			}
			else
			{
				// Resting opacities are restored in both directions, so a later unhide shows the
				// orb as normal.
				setOpacity(MISPLACED_OPACITY);
				background.setOpacity(1);
				backgroundGlow.setOpacity(0.3f);
				setVisible(!b);
			}
		}
	}

	public Action getFlashAction()
	{
		// Built once and cached. Each call rewinds and returns the same instance, which raises the
		// glow and returns it to 0.3 over two 0.25 s fades.
		if (flashAction == null)
			flashAction = new SequenceAction(new FadeAction(backgroundGlow, 0.25f, 2f/1.4f),
					new FadeAction(backgroundGlow, 0.25f, 0.3f));
		flashAction.rewind();
		return flashAction;
	}

	public void teleport(Point target)
	{
		// The hide/unhide pair finishes running actions and leaves the orb visible at resting
		// opacities at the target. If it was already hidden, the first call does nothing and the
		// second shows it.
		setHidden(true, false);
		setPosition(target);
		setHidden(false, false);
	}

	public void setSquishAmount(float squishAmount)
	{
		curSquishAmount = squishAmount;
		// Goes to the superclass so the override does not multiply again; for example,
		// normalScaleY 0.8 with squish 0.5 gives a real Y scale of 0.4, while getScaleY still
		// returns 0.8.
		super.setScaleY(normalScaleY*squishAmount);
	}

	public float getSquishAmount()
	{
		return curSquishAmount;
	}

	/*
	 * The scale setters are overridden so that the current squish amount is applied on top of the
	 * requested Y scale. We keep track of the non-squished scale so that we can return that when
	 * asked for getScaleY().
	 */

	public void setScale(float newScaleX, float newScaleY)
	{
		normalScaleY = newScaleY;
		super.setScale(newScaleX, curSquishAmount*newScaleY);
	}

	@Override
	public void setScale(float scaleFactor)
	{
		normalScaleY = scaleFactor;
		super.setScale(scaleFactor, curSquishAmount*scaleFactor);
	}

	@Override
	public void setScaleY(float newScaleY)
	{
		normalScaleY = newScaleY;
		super.setScaleY(curSquishAmount*newScaleY);
	}

	@Override
	public float getScaleY()
	{
		return normalScaleY;
	}
}
