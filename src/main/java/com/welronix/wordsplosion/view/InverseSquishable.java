package com.welronix.wordsplosion.view;

import com.welronix.ui.action.Action;

/**
 * Interface for views whose vertical squish amount can be set and read,
 * and which can run actions.
 */
public interface InverseSquishable 
{
    /**
     * Sets the vertical squish factor, where 1 means normal size.
     */
    public void setSquishAmount(float squishAmount);
    public float getSquishAmount();
    public void addAction(Action action);
    public void finishAllActions();
}
