package com.welronix.sauron.inbox;

import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

/**
 * Button that opens the inbox and shows an animation reflecting the current unread count.
 */
public class InboxButton extends AbstractButton<InboxButton>
{
    private Animation animation;
    private AnimationView animationView;
    
    public InboxButton()
    {
        animation = Animation.load("inbox.animation");
        animationView = new AnimationView();
        // The animation view must not take touches, so clicks reach the button itself.
        animationView.setInteractionEnabled(false);
        addSubview(animationView);
        // Re-runs configureAnimation whenever the inbox manager reports a new unread count; the
        // method name is looked up by string, so renaming unreadCountChanged breaks this silently.
        NotificationCenter.getDefaultCenter().addObserver(this, "unreadCountChanged", "CSInboxManagerUnreadCountChangedNotification", null);
        configureAnimation();
        // Sizing happens after the sequence is set, so the size reflects the configured animation.
        sizeToFit();
    }
    
    @Override
    public boolean click()
    {
        InboxManager.getSharedManager().showInbox();
        return true;
    }
    
    @Override
    protected String defaultAnalyticsIdentifier()
    {
        return "inbox";
    }
    
    @Override
    protected void stateChanged(int newState, int oldState)
    {
    }
    
    private void configureAnimation()
    {
        int unreadCount = InboxManager.getSharedManager().getUnreadCount();
        // Writes the count into the "alert" sequence's messageNumber text at time 0, e.g. 3 unread
        // gives "3".
        animation.getSequence("alert").addKeyFrame(animation.getView("messageNumber"), AnimationSequence.Property.TEXT, 0, String.valueOf(unreadCount));
        // Any count above zero shows the open inbox; zero shows it closed.
        animationView.setSequence(animation.getSequence(unreadCount > 0 ? "inboxOpen" : "inboxClosed"));
    }
    
    void unreadCountChanged(Notification n)
    {
        configureAnimation();
    }

}
