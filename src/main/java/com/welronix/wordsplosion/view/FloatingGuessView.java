/*
 * Shows a guessed word in one of four fixed slots, chosen by the guess index. A static initializer
 * reads the slot scales, centres and rotations, plus the wiggle amounts and fly-up distance, from
 * the layout once, overwriting the literal defaults in place. The constructor copies the chosen
 * slot's values into the inherited floating fields. The animate-in action rises into place and
 * then turns animating on. The animate-out action turns it off, throws the view down past its slot
 * and removes it.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.util.PropertyListFetcher;
import com.welronix.wordsplosion.action.BallisticMoveAction;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.List;

public class FloatingGuessView extends FloatingView {
    /**
     * These four arrays are overwritten by the layout, so the guess index must be 0 to 3, or the
     * array access throws.
     */
    private static final float[] SCALES = { 0.95f, 0.8f, 0.85f, 1.0f };
    private static final Point[] CENTERS = {
	    new Point(197.0f, 279.0f),
            new Point(437.0f, 273.0f), new Point(224.0f, 371.0f),
            new Point(436.0f, 369.0f) };
    private static final float ROTATIONS[] = { -0.2f, -0.1f, 0.3f, 0.1f };
    protected static final float guessXWiggle;
    protected static final float guessYWiggle;
    protected static final float guessRotationWiggle;
    private static final float FLY_UP_DISTANCE;

    static {
	Dictionary props = Layout.getDefaultProperties().getChildDictionary("GameScene.FloatingGuessView",
                true);
	List vec = props.getList("scales");
	for (int i = 0; i < SCALES.length; i++) {
	    SCALES[i] = PropertyListFetcher.convertToFloat(vec.get(i), 0.0f);
	}
	vec = props.getList("rotations");
	for (int i = 0; i < ROTATIONS.length; i++) {
	    // Rotations are stored negated relative to the layout values.
	    ROTATIONS[i] = -PropertyListFetcher.convertToFloat(vec.get(i), 0.0f);
	}
	vec = Utilities.getListOfPoints(props, "centers");
	for (int i = 0; i < CENTERS.length; i++) {
	    // Copies into the existing Point objects instead of replacing them.
	    CENTERS[i].set((Point) vec.get(i));
	}
	guessXWiggle = Utilities.getXValue(props, "xWiggle");
	guessYWiggle = Utilities.getYValue(props, "yWiggle");
	guessRotationWiggle = props.getFloat("rotationWiggle");
	FLY_UP_DISTANCE = Utilities.getYValue(props, "flyUpDistance");
    }

    public FloatingGuessView(String text, int guess) {
	Label label = new Label("GameScene.FloatingGuessView.label");
	label.setText(text);
	label.sizeToFit();
	addSubview(label);
	sizeToFit();
	this.setScale(SCALES[guess]);
	// centerX, centerY, rotation and the wiggle fields are inherited from FloatingView and set
	// from the chosen slot.
	this.centerX = CENTERS[guess].x;
	this.centerY = CENTERS[guess].y;
	this.rotation = ROTATIONS[guess];
	this.xWiggle = guessXWiggle;
	this.yWiggle = guessYWiggle;
	this.rotationWiggle = guessRotationWiggle;
	setRotation(rotation);
	setAnchorPoint(0.5f, 0.5f);

	sizeToFit();

	label.setColor(0.5568627450980392f, 0.6392156862745098f,
                0.8627450980392157f, 1.0f);
    }

    public Action getAnimateInAction() {
	// Absolute control points; for example, with centerY 300 and a fly-up distance of 100, the y
	// controls are 400, 300, 285, 300. The view rises from 400 and settles at 300 within 0.25 s,
	// and animating is enabled only after it arrives.
	return new SequenceAction(new MoveAction(this, 0.25f, new float[][] { 
		{ centerX, centerX, centerX, centerX }, 
		{ centerY + FLY_UP_DISTANCE, centerY, centerY - FLY_UP_DISTANCE * 0.15f, centerY } },
		BezierActionOffsetType.ABSOLUTE),
		new CallFunctionAction(new Runnable() {
            public void run() {
        	setAnimating(true);
            }
        }));
    }

    /**
     * The start point and the landing y are read when this action is built, not when it runs.
     */
    public Action getAnimateOutAction() {
	return new SequenceAction(new CallFunctionAction(new Runnable() {
	    public void run() {
		setAnimating(false);
	    }
	}), new BallisticMoveAction(this, getX(), getY(), getX(), centerY + FLY_UP_DISTANCE, 0.0f, BallisticMoveAction.GRAVITY),
	new CommonAction.RemoveFromParentAction(this));
    }

}
