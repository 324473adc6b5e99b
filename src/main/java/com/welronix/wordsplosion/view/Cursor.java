/*
 * Holds the two sprites of a slot cursor and fades them in or out together. Both sprites sit at
 * the same slot position taken from the layout properties. The second sprite is rotated half a
 * turn. Each visibility change first finishes any animation still queued, then adds the sprites to
 * the parent view with a fade-in, or fades and grows them before removing them from it.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Dictionary;
import com.welronix.util.Point;
import com.welronix.wordsplosion.misc.Utilities;

/**
 * The cursor shows where the next letter will go. There's a cursor above and
 * below the letter position. We use one Cursor object for both of these.
 */
public class Cursor {
    /**
     * Index 0 is the upright sprite and index 1 the flipped one.
     */
    private ImageView[] sprites = new ImageView[2];
    private GuessInputView parent;
    /**
     * False at construction, so the sprites stay out of the parent until the first call with true.
     */
    private boolean shouldBeVisible;

    public Cursor(GuessInputView parent, int position) {
        this.parent = parent;
        Dictionary props = Layout.getDefaultProperties().getChildDictionary(
                "GameScene.GuessInputView.Cursor", false);

        Point anchor = props.getPoint("anchor");
        int spacing = Utilities.getIntXValue(props, "spacing");
        Point firstPos = Utilities.getPoint(props, "firstOffset");
        for (int i = 0; i < 2; i++) {
            sprites[i] = new ImageView("cursor.ctx");
            sprites[i].setAnchorPoint(anchor);
            // The slot's x is firstOffset.x + spacing * position; for example offset 10, spacing
            // 30 and position 2 give 70, and y is the same for every slot.
            sprites[i].setPosition(firstPos.x + spacing * position, firstPos.y);
        }
        // Flip the lower cursor upside-down
        sprites[1].setRotation(-(float) Math.PI);
    }

    /**
     * Makes the cursor appear or disappear.
     */
    public void setCursorVisible(boolean visible) {
        // A repeated call with the current state is ignored, so a running fade is not restarted.
        if (visible != this.shouldBeVisible) {
            this.shouldBeVisible = visible;
            for (int i = 0; i < 2; i++) {
                // Ends whatever fade or removal the previous toggle queued before the new one is
                // added.
                sprites[i].finishActions();
                if (visible) {
                    sprites[i].setOpacity(0);
                    // Undoes the 1.3 scale left by the hide animation.
                    sprites[i].setScale(1);
                    parent.addSubview(sprites[i]);
                    sprites[i].addAction(new FadeAction(sprites[i], 1 / 6.0f,
                            1.0f));
                } else {
                    // Fades to 0 while growing from 1 to 1.3 over 1/6 second, and only then
                    // detaches the sprite.
                    sprites[i].addAction(new SequenceAction(
                            new CompositeAction(new FadeAction(sprites[i],
                                    1 / 6.0f, 0.0f), new ScaleAction(
                                            sprites[i], 1 / 6.0f, 1.0f, 1.3f)),
                            new CommonAction.RemoveFromParentAction(sprites[i])));
                }
            }
        }
    }
}
