/*
 * Shows up to five guess-remaining orbs inside a bracket image and animates them filling or
 * emptying as the count changes. Each orb has a light sprite, whose image switches between full
 * and empty. It also has a glow sprite, which is attached to the shared sprite group only while
 * its fade-out plays. setGuessesRemaining either sets the images at once or returns an action for
 * the caller to run, and the field displayed holds the count the orbs represent. Squishing moves
 * the view toward the submit button and multiplies its Y scale, while the scale setters keep the
 * caller's unsquished Y scale separately.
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
import com.welronix.ui.view.AtlasSprite;
import com.welronix.ui.view.AtlasSpriteGroup;
import com.welronix.ui.view.ImageView;
import com.welronix.util.Point;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.List;
import java.util.Vector;

public class GuessRemainingCounter extends View implements InverseSquishable
{
    /**
     * Count of orbs currently considered lit; starts at 0 and is the baseline that decides which
     * orbs an animated change touches.
     */
    private int displayed;
    private AtlasSprite[] lights = new AtlasSprite[5];
    private AtlasSprite[] glows = new AtlasSprite[5];
    /**
     * Current squish factor, 1 meaning unsquished; it is multiplied into every Y scale passed to
     * the base view.
     */
    float curSquishAmount = 1;
    /**
     * Y scale last requested by callers before squish is applied; getScaleY returns this rather
     * than the rendered value.
     */
    float normalScaleY = 1;
    private int submitButtonY;
    private int submitGuessRemainingDist;
    private AtlasSpriteGroup orbsGroup;
    
    public GuessRemainingCounter(float submitY, float guessRemainingY)
    {
        super();
        
        submitButtonY = (int) submitY;
        
        ImageView background = new ImageView("guess_bracket.ctx");
        addSubview(background);
        
        setSize(background.getSize());
        
        // Offset from the submit button's Y that setSquishAmount scales; e.g. height 40,
        // guessRemainingY 300 and submitY 250 give 20 + 300 - 250 = 70, so a squish of 0.5 puts
        // the view at Y 250 + 35.
        submitGuessRemainingDist = (int) (getHeight() / 2f + guessRemainingY - submitY);
        
        orbsGroup = new AtlasSpriteGroup("guessOrbs.atlas");
        orbsGroup.setVertexFormat(orbsGroup.getVertexFormat() | 0x300); // Add in color because we change the opacity of the glows
        addSubview(orbsGroup);

        for (int i = 0; i < 5; i++)
        {
            lights[i] = new AtlasSprite("guessOrb_full.png", orbsGroup);
            glows[i] = new AtlasSprite("guessOrb_glow.png", orbsGroup);
            // Glows are created inside the group and detached at once, so they stay hidden until
            // makeTurnLightAction re-adds them.
            glows[i].removeFromParent();
        }
        
        // Positioning needs the sprites' sizes, so it runs only after all ten sprites exist.
        setupGuessRemainingCounter();
    }
    
    private void setupGuessRemainingCounter()
    {
        // The lightCenters list must hold at least five points, or get throws below.
        List<Point> centers = Utilities.getListOfPoints(Layout.getDefaultProperties()
                .getChildDictionary("GameScene.BottomPanel.GuessRemainingCounter", false), "lightCenters");
        for (int i = 0; i < 5; i++)
        {
            Point center = centers.get(i);
            // Centers each sprite on its point by subtracting half its size; e.g. a 20x20 orb with
            // center (50, 30) is placed at (40, 20).
            lights[i].setPosition((int) (center.x - lights[i].getWidth() * 0.5f), (int) (center.y - lights[i].getHeight() * 0.5f));
            glows[i].setPosition((int) (center.x - glows[i].getWidth() * 0.5f), (int) (center.y - glows[i].getHeight() * 0.5f));
        }
    }
    
    public Action setGuessesRemaining(int remaining, boolean animate)
    {
        Action action;
        
        // When animating, displayed changes now but the images change only when the returned
        // action runs; without animation, images change at once and null is returned. remaining
        // indexes lights, so it must be 0 to 5.
        if (animate)
        {
            int lastDisplayed = displayed;
            displayed = remaining;
            
            if (remaining > lastDisplayed)
            {
                Vector<Action> actions = new Vector<Action>();
                
                // Lights orbs upward, each starting about 0.067 s after the previous; going from 2
                // to 5 turns on orbs 2, 3 and 4 at delays 0, 0.067 and 0.133.
                for (int i = lastDisplayed; i < remaining; i++)
                {
                    Action onAction = makeTurnLightAction(i, true);
                    actions.addElement(new SequenceAction(new WaitAction(0.06666667f * (i - lastDisplayed)), onAction));
                }
                
                action = new CompositeAction(actions);
            }
            else if (remaining < lastDisplayed)
            {
                // A drop of exactly one returns that orb's action directly instead of wrapping it
                // in a composite.
                if (remaining + 1 == lastDisplayed)
                    action = makeTurnLightAction(remaining, false);
                else
                {
                    Vector<Action> actions = new Vector<Action>();
                    
                    // Turns orbs off from the highest down; going from 5 to 2 turns off orbs 4, 3
                    // and 2 at delays 0, 0.067 and 0.133.
                    for (int i = lastDisplayed - 1; i >= remaining; i--)
                    {
                        Action offAction = makeTurnLightAction(i, false);
                        actions.addElement(new SequenceAction(new WaitAction(0.06666667f * (lastDisplayed - 1 - i)), offAction));
                    }
                    
                    action = new CompositeAction(actions);
                }
            }
            else
                action = new WaitAction(0);
        }
        else
        {
            displayed = remaining;
            int i;
            // The first loop fills orbs below remaining, and the second empties the rest up to all
            // five.
            for (i = 0; i < remaining; i++)
                lights[i].setImage("guessOrb_full.png");
            for (i = remaining; i < lights.length; i++)
                lights[i].setImage("guessOrb_empty.png");
            
            action = null;
        }
        
        return action;
    }

    private Action makeTurnLightAction(final int i, final boolean on)
    {
        // Re-attaches the glow at full opacity and swaps the light image, fades the glow to 0 over
        // about 0.43 s, then detaches it again; the glow flashes whether the orb turns on or off.
        return new SequenceAction(new CallFunctionAction(new Runnable()
        {
            public void run() 
            {
                orbsGroup.addSprite(glows[i]);
                lights[i].setImage(on ? "guessOrb_full.png" : "guessOrb_empty.png");
                glows[i].setOpacity(1);
            }
        }), new FadeAction(glows[i], 0.43333334f, 0), new CallFunctionAction(new Runnable()
        {
            public void run() 
            {
                glows[i].removeFromParent();
            }
        }));
    }
    
    public Action getOutAction()
    {
        // Scales the view out over about a sixth of a second, then detaches it from its parent.
        return new SequenceAction(new ScaleAction(this, 0.16666667f, 1, 1.3f, 0), new CommonAction.RemoveFromParentAction(this));
    }
    
    public Action getInAction()
    {
        // Counterpart of getOutAction with the end values reversed; it does not add the view back
        // to a parent.
        return new ScaleAction(this, 0.16666667f, 0, 1.3f, 1);
    }

    public void setSquishAmount(float squishAmount)
    {
        // Truncated to whole units; a squish of 1 gives the full offset, and 0 puts the view
        // exactly at the submit button's Y.
        int newDist = (int) (submitGuessRemainingDist * squishAmount);
        setY(submitButtonY + newDist);
        
        curSquishAmount = squishAmount;
        // Calls the base method directly, because this class's setScaleY would store the squished
        // value as normalScaleY.
        super.setScaleY(normalScaleY * squishAmount);
    }
    
    public float getSquishAmount()
    {
        return curSquishAmount;
    }
    
    public void setScale(float newScaleX, float newScaleY)
    {
        // Stores the caller's value and passes the squished one on; e.g. with squish 0.5,
        // setScale(1, 2) keeps 2 and the base view gets 1.
        this.normalScaleY = newScaleY;
        super.setScale(newScaleX, curSquishAmount * newScaleY);
    }
    
    public void setScale(float scaleFactor)
    {
        // The uniform overload still squishes only the Y axis.
        this.normalScaleY = scaleFactor;
        super.setScale(scaleFactor, curSquishAmount * scaleFactor);
    }
    
    public void setScaleY(float newScaleY)
    {
        this.normalScaleY = newScaleY;
        super.setScaleY(curSquishAmount * newScaleY);
    }
    
    public float getScaleY()
    {
        return normalScaleY;
    }
}
