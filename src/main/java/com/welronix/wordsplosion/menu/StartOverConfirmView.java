package com.welronix.wordsplosion.menu;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Point;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.action.AnimationUtilities;
import com.welronix.wordsplosion.misc.Utilities;
import com.welronix.wordsplosion.view.BouncyButton;

/**
 * Full-screen confirmation overlay with a prompt label and confirm/cancel buttons; listeners added
 * with addClosedListener run once per close, whichever way it closes.
 */
public class StartOverConfirmView extends View
{
    // constants that determine the return value of getResult()
    public static final int BACK=-1, CANCEL=0, OK=1;
    
    /**
     * Shared scratch point for touch positions, reused across calls and instances to avoid
     * allocating; touch handling is assumed to run on one thread.
     */
    private static final Point tempPoint=new Point(0,0);

    private BouncyButton confirmButton, cancelButton;
    private Label startOverLabel;
    
    private float startOverScale;
    private int pausedY, mainMenuY;
    private IterableList<Runnable> closedListeners=new IterableList<Runnable>(Runnable.class);

    private int result;

    /**
     * The constructor lets you set the prompt.
     * 
     * @param prompt The question to display in the view.
     */
    public StartOverConfirmView(String prompt)
    {
        // Key events are routed here at once, but interaction stays off until the pop-in animation
        // ends, so touches can't choose during the animation.
        Director.getKeyWindow().setSendKeyEvents(this, true);
        setInteractionEnabled(false);
        startOverLabel=new Label();
        startOverLabel.setText(prompt);
        confirmButton=new BouncyButton("Menu.StartOver.confirmButton");
        cancelButton=new BouncyButton("Menu.StartOver.cancelButton");

        Button.Listener listener=new Button.Listener()
        {
            @Override
            public void buttonClicked(Button button)
            {
                // Any button other than confirmButton counts as CANCEL.
                if(button==confirmButton)
                    result=OK;
                else
                    result=CANCEL;
                closed();
            }
        };
        confirmButton.addListener(listener);
        cancelButton.addListener(listener);
        // Layout runs after the label's text is set because the label is sized to fit its text.
        setupStartOverConfirmView();
    }

    /**
     * Creates a new StartOverConfirmView, with the prompt "Start Over?"
     */
    public StartOverConfirmView()
    {
        this("Start Over?");
    }

    /**
     * This method lets you change the prompt of a StartOverConfirmView. You don't
     * need to do this if you just need a generic "Start Over?" prompt.
     * 
     * @param prompt The text for the prompt.
     */
    public void setPrompt(String prompt)
    {
        startOverLabel.setText(prompt);
        // Layout runs again so the label is resized and re-centered for the new text.
        setupStartOverConfirmView();
    }
    
    /**
     * Only mode 3 uses mainMenuY; every other value, including unknown ones, uses pausedY.
     */
    public void setMode(int mode)
    {
        // mode 3 places the view at the main menu position
        if(mode==3)
        {
            setY(mainMenuY);
        }
        else
        {
            setY(pausedY);
        }
    }

    /**
     * Reads positions from the "Menu.StartOver" layout dictionary; it must exist, since dict is
     * used without a null check.
     */
    private void setupStartOverConfirmView()
    {
        Dictionary dict=Layout.getDefaultProperties().getChildDictionary("Menu.StartOver",false);
        setSize(Director.nominalScreenSize.width,Director.nominalScreenSize.height);
        
        Utilities.configureLabel(startOverLabel, dict.getDictionary("startOverLabel"));
        startOverLabel.sizeToFit();
        startOverLabel.setAnchorPoint(0.5f,0.5f);
        // The label's center sits half its scaled height above the view's origin, so its edge
        // rests at y = 0. For a label 40 high at scale 0.5 the center is at y = 10.
        startOverLabel.setPosition(Director.nominalScreenSize.width/2f,startOverLabel.getHeight()*startOverLabel.getScaleY()*0.5f);
        // The configured scale is kept so pop-in and pop-out can restore and grow from it after
        // the label is set to scale 0.
        startOverScale=startOverLabel.getScaleY();
        
        int buttonY=Utilities.getIntYValue(dict, "buttonY");
        int buttonSpacing=Utilities.getIntXValue(dict, "buttonSpacing");
        pausedY=Utilities.getIntYValue(dict, "pausedY");
        mainMenuY=Utilities.getIntYValue(dict, "mainMenuY");
        // The buttons sit symmetrically about the screen center, buttonSpacing apart. For width
        // 480 and spacing 200 they are at x = 140 and x = 340.
        confirmButton.setPosition((Director.nominalScreenSize.width-buttonSpacing)/2f, buttonY);
        cancelButton.setPosition((Director.nominalScreenSize.width+buttonSpacing)/2f, buttonY);
        Utilities.setPositionToInteger(confirmButton);
        Utilities.setPositionToInteger(cancelButton);
    }

    /**
     * Adds the subviews each time it is called, so it must pair with a pop-out that removes them.
     * Items start at scale 0 and pop in 1/12 s apart.
     */
    public Action getPopInAction()
    {
        addSubview(startOverLabel);
        addSubview(confirmButton);
        addSubview(cancelButton);
        
        Float delay=1/12f;
        Float one=1f;
        
        startOverLabel.setScale(0);
        confirmButton.setScale(0);
        cancelButton.setScale(0);
        
        return new SequenceAction(AnimationUtilities.makeScaledPopInAnimations(startOverLabel,startOverScale,delay,confirmButton,one,delay,cancelButton,one), new CallFunctionAction(new Runnable()
        {
            @Override
            public void run()
            {
                // Interaction is enabled only after the animation finishes; key events are turned
                // on again here as well.
                setInteractionEnabled(true);
                Director.getKeyWindow().setSendKeyEvents(StartOverConfirmView.this, true);
            }
        }));
    }

    /**
     * Must be called after the result is set. The chosen button's out action is called with false
     * and the others with true. The delay before animating is 0.35 s for OK, 4/15 s for CANCEL and
     * 0 for BACK.
     */
    public Action getPopOutAction()
    {
        float baseDelay=0.0f;
        
        if(result==OK)
            baseDelay=0.35f;
        else if (result == CANCEL)
            baseDelay = 4.0f / 15.0f;

        // The label grows from its configured scale to 1.3 times that over 1/6 s, then is removed
        // from its parent.
        Action popOutLabel=new SequenceAction(new ScaleAction(startOverLabel,1.0f/6.0f,startOverScale,startOverScale*1.3f,0),new CommonAction.RemoveFromParentAction(startOverLabel));
        Action popOutConfirm = confirmButton.getOutAction(result != OK);
        Action popOutCancel = cancelButton.getOutAction(result != CANCEL);
        // Label, confirm and cancel leave in turn, 1/12 s apart, after the base delay.
        return new CompositeAction(new SequenceAction(new WaitAction(baseDelay),popOutLabel), new SequenceAction(new WaitAction(baseDelay+1/12f),popOutConfirm), new SequenceAction(new WaitAction(baseDelay+1/6f),popOutCancel));
    }
    
    @Override
    public boolean escapePressed(KeyEvent event)
    {
        // BACK or escape closes the view without OK or CANCEL being chosen.
        result=BACK;
        closed();
        return true;
    }

    
    
    

    @Override
    public boolean touchEnded(Touch touch, TouchEvent event)
    {
        touch.getPositionInView(this,tempPoint);
        // Only a touch that ends above the top of the confirm button (center plus half height)
        // closes the view with BACK. Touches elsewhere are not consumed.
        if(tempPoint.y>confirmButton.getY()+confirmButton.getHeight()*0.5f)
        {
            result=BACK;
            closed();
            return true;
        }
        return false;
    }

    /**
     * Adds a Runnable that will be run when the view is closed.
     * 
     * @param runOnClosed The Runnable to run.
     */
    public void addClosedListener(Runnable runOnClosed)
    {
        closedListeners.add(runOnClosed);
    }

    /**
     * Removes a closed listener set up with addClosedListener()
     * 
     * @param dontRunOnClosedAnymore The Runnable to remove.
     */
    public void removeClosedListener(Runnable dontRunOnClosedAnymore)
    {
        closedListeners.remove(dontRunOnClosedAnymore);
    }
    
    /**
     * Gives key events back to the current game scene if there is one, disables interaction, then
     * runs every closed listener.
     */
    private void closed()
    {
        Director.getKeyWindow().setSendKeyEvents(this, false);
        if(MainApplication.getMainApplication().getCurrentGameScene()!=null)
            Director.getKeyWindow().setSendKeyEvents(MainApplication.getMainApplication().getCurrentGameScene(), true);
        setInteractionEnabled(false);
        IterableList.IterableListIterator<Runnable> enumerator=closedListeners.iterator();
        while(enumerator.hasNext())
        {
            Runnable r=enumerator.next();
            r.run();
        }
        // finishIteration must be called once the loop ends, to release the list's iteration
        // state.
        enumerator.finishIteration();
    }
    
    /**
     * Returns the user's choice. This will be OK (1), CANCEL (0), or BACK (-1).
     * 
     * @return An integer indicating the user's choice. OK means they want to confirm the current action,
     * CANCEL means don't do it. BACK means that the user pressed the BACK key or touched above the
     * buttons and the view was closed without choosing OK or CANCEL.
     */
    public int getResult()
    {
        return result;
    }
}
