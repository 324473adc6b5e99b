/*
 * Draws a text label with a second, styled copy of the same text used for flash and glow effects.
 * Both labels are styled from a layout dictionary named by the style prefix. The plain label is
 * always shown. The flash copy is added only while an effect runs, and the effect's last step
 * removes it again. The effects are returned as actions for the caller to run, and each one begins
 * by resetting the copy's opacity and base scale.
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
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.Label;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.wordsplosion.misc.Utilities;

public class FlashyText extends View {
    private Label plainLabel;
    private Label flashLabel;

    private String myStyle;

    /**
     * The flash label's x scale from the layout, restored at the start of every effect because the
     * flash leaves it enlarged.
     */
    private float baseFlashScale;

    public FlashyText(String stylePrefix) {
        this.myStyle = stylePrefix;
        this.plainLabel = new Label();
        this.flashLabel = new Label();
        plainLabel.setAlignment(AnchorAlignment.MIDDLE_CENTER);
        flashLabel.setAlignment(AnchorAlignment.MIDDLE_CENTER);
        addSubview(plainLabel);
        setupFlashyText();

        flashLabel.setAnchorPoint(.5f, .5f);
    }

    private void setupFlashyText() {
        Dictionary props = Layout.getDefaultProperties().getChildDictionary(myStyle, false);
        Utilities.configureLabel(plainLabel, props.getDictionary("plainLabel"));
        Utilities.configureLabel(flashLabel, props.getDictionary("flashLabel"));
        this.baseFlashScale = flashLabel.getScaleX();
    }

    public void setText(String text) {
        plainLabel.setText(text);
        flashLabel.setText(text);
    }

    @Override
    public void setPositionAndSize(float x, float y, float width, float height) {
        super.setPositionAndSize(x, y, width, height);
        // plainLabel is still null if this runs before the constructor has assigned it.
        if (plainLabel != null) {
            // Sizes are divided by each label's own scale, so the scaled label covers the view;
            // for example width 200 at scale 2 becomes 100.
            plainLabel.setPositionAndSize(0, 0, width / plainLabel.getScaleX(), height / plainLabel.getScaleY());
            // The anchor is set to 0,0 so the frame starts at the view's origin, then set back to
            // the centre so the flash grows around the middle.
            flashLabel.setAnchorPoint(0, 0);
            flashLabel.setPositionAndSize(0, 0, width / flashLabel.getScaleX(), height / flashLabel.getScaleY());
            flashLabel.setAnchorPoint(.5f, .5f);
        }
    }

    @Override
    public void sizeToFit() {
        plainLabel.sizeToFit();
        // Rounds the scaled label size up to whole units; for example 99.2 becomes 100.
        this.setSize((float) Math.ceil(plainLabel.getWidth() * plainLabel.getScaleX()), (float) Math.ceil(plainLabel.getHeight() * plainLabel.getScaleY()));
    }

    /**
     * Fades in over 0.1 s, then fades out over 0.4 s while scaling to 1.6 times the base; for
     * example a base of 0.5 ends at 0.8.
     */
    public Action getFlashAction() {
        return new SequenceAction(new CallFunctionAction(new Runnable() {
            public void run() {
                flashLabel.setOpacity(0);
                flashLabel.setScale(baseFlashScale);
                addSubview(flashLabel);
            }
        }), new FadeAction(flashLabel, .1f, 1),
                new CompositeAction(new FadeAction(flashLabel, .4f, 0), new ScaleAction(flashLabel, .4f, 1, 1.6f * baseFlashScale)),
                new CommonAction.RemoveFromParentAction(flashLabel));
    }

    public Action getGlowAction() {
        return getGlowAction(0.1f, 0.3f);
    }

    /**
     * The copy appears fully opaque right away, holds for timeAtFullBrightness, then fades out
     * over time with no scaling.
     */
    public Action getGlowAction(float timeAtFullBrightness, float time) {
        return new SequenceAction(new CallFunctionAction(new Runnable() {
            public void run() {
                flashLabel.setOpacity(1);
                flashLabel.setScale(baseFlashScale);
                addSubview(flashLabel);
            }
        }), new WaitAction(timeAtFullBrightness), new FadeAction(flashLabel, time, 0),
                new CommonAction.RemoveFromParentAction(flashLabel));
    }
}
