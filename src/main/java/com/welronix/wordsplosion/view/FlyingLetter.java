/*
 * FlyingLetter builds a letter view in one of three styles and supplies the animation for its
 * flight to an end slot. A static block reads shared values from the "GameScene.FlyingLetter"
 * layout dictionary: five end points, the launch speed vy0, fonts and scales. The misplaced style
 * gets an orb background and lands on MisplacedLetter.POSITIONS with a scale change and a small
 * snap-back. The other styles land on wrongTargets and may spin on the way.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.RotationAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.List;

public class FlyingLetter extends View {
	private ImageView background;
	private Label label = new Label();
	private Label glowLabel;
	/**
	 * Has exactly five slots, so the layout list "wrongEndPoints" must hold at least five points,
	 * or get throws while the class loads.
	 */
	private static final Point[] wrongTargets = new Point[5];

	private static final float vy0;
	private static final Font wrongFont;
	private static final Font rightFont;
	private static final Font winGlowFont;
	private static final float rightInitialScale, rightFinalScale;

	private static final float[] ROTATIONS;
	
	static {
		Dictionary dict = Layout.getDefaultProperties().getChildDictionary("GameScene.FlyingLetter", true);
		List<Point> points = Utilities.getListOfPoints(dict, "wrongEndPoints");
		for (int i = 0; i < wrongTargets.length; i++) {
			wrongTargets[i] = points.get(i);
			// Only the last target's x is replaced, with 7/6 of the nominal screen width, which
			// puts it past the right edge; its y still comes from the layout. Example: a width of
			// 600 gives an x of 700.
			if (i == (wrongTargets.length - 1)) {
				wrongTargets[i].x = (1.0f + 1.0f / 6.0f)
						* Director.nominalScreenSize.width;
			}
		}
		vy0 = Utilities.getYValue(dict, "vy0");
		wrongFont = dict.getFont("wrongFont");
		rightFont = dict.getFont("rightFont");
		winGlowFont = dict.getFont("winGlowFont");
		rightInitialScale = dict.getFloat("rightInitialScale");
		rightFinalScale = dict.getFloat("rightFinalScale");
		
		// Indexed the same way as wrongTargets, by the endPoint passed to getFallAction.
		ROTATIONS = new float[] {0.57595867f, 0.43633232f, 0, -0.43633232f, -0.57595867f};
	}

	public static final int STYLE_RIGHT_WRONG_PLACE = 0;
	public static final int STYLE_TOTALLY_WRONG = 1;
	public static final int STYLE_END_OF_ROUND_WIN = 2;

	/**
	 * Only STYLE_RIGHT_WRONG_PLACE gets a background. The other two styles are sized to the label,
	 * and getFallAction treats them both as wrong targets.
	 */
	public FlyingLetter(String letter, int style) {
		label.setText(letter);
		if (style == STYLE_RIGHT_WRONG_PLACE) {
			background = new ImageView("orb_purple_glow.ctx");
			addSubview(background);
			sizeToFit();
			label.setFont(rightFont);
			label.setAlignment(AnchorAlignment.MIDDLE_CENTER);
			label.setSize(getWidth(), getHeight());
			label.setPosition(Layout.getDefaultProperties().getChildDictionary(
					"GameScene.MisplacedLetter", false).getPoint("labelOffset"));
		} else {
			label.setFont(wrongFont);
			label.sizeToFit();
			setSize(label.getWidth(), label.getHeight());
		}
		addSubview(label);

		// The two non-win styles are shown at 0.7 opacity. The win style adds a glow label that
		// waits 0.1 s, fades out over 1/6 s, and then removes itself.
		if (style != STYLE_END_OF_ROUND_WIN) {
			setOpacity(0.7f);
		} else {
			glowLabel = new Label();
			glowLabel.setText(letter);
			glowLabel.setFont(winGlowFont);
			glowLabel.setSize(getWidth(), getHeight());
			addSubview(glowLabel);
			glowLabel.addAction(new SequenceAction(new WaitAction(.1f),
					new FadeAction(glowLabel, 1.0f / 6.0f, 0.0f),
					new CallFunctionAction(new Runnable() {
						@Override
						public void run() {
							glowLabel.removeFromParent();
						}
					})));
		}
		setAnchorPoint(.5f, .5f);
	}

	/**
	 * endPoint indexes wrongTargets and ROTATIONS, so it must be 0 to 4 when there is no
	 * background.
	 */
	public Action getFallAction(Point startPoint, int endPoint) {
		Point end;
		if (background == null) {
			end = wrongTargets[endPoint];
		} else {
			end = MisplacedLetter.POSITIONS[endPoint];
		}
		float startX = startPoint.x;
		float startY = startPoint.y;
		float endX = end.x;
		float endY = end.y;
		Action fall;
		try {
			fall = new BallisticMoveAction(this, startX, startY, endX, endY,
					vy0, BallisticMoveAction.GRAVITY);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			fall = new MoveAction(this, 1.0f, startPoint, end);
		}
		
		if (background == null) {
			float rotation = ROTATIONS[endPoint];
			if (rotation != 0) {
				// The rotation is given the same duration as the fall. A zero angle adds no
				// action.
				fall = new CompositeAction(fall, new RotationAction(this, fall.getDuration(), rotation));
			}
		} else {
			// x stays fixed, while y goes from endY to a point past it by 10% of the vertical
			// travel, and back. Example: start 100 and end 400 give a middle control point of 430.
			Action snapBack = new MoveAction(this, 1.0f / 6.0f, new float[][] {
					{ endX, endX, endX },
					{ endY, endY + .1f * (endY - startY), endY } },
					BezierActionOffsetType.ABSOLUTE);
			// The scale change runs over the fall's own duration, and snapBack starts after both
			// are done.
			fall = new SequenceAction(new CompositeAction(new ScaleAction(
					this, fall.getDuration(), rightInitialScale, rightFinalScale), fall), snapBack);
		}
		return fall;
	}
}
