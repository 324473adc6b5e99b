/*
 * Shows achievement banners one at a time as overlay views. display() adds a banner to a static
 * FIFO queue, and a banner starts only when no other is current. Showing a banner slides it from
 * just above the top edge down to a layout-defined Y, waits, and then calls dismiss(). Dismissing
 * slides it back up; when that ends, it removes the overlay, clears the current slot and starts
 * the next queued banner. The queue and the current slot are static, so every instance shares one
 * display order.
 */
package com.welronix.wordsplosion.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.View;
import com.welronix.ui.action.BezierActionOffsetType;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Dictionary;
import com.welronix.util.Rect;
import com.welronix.wordsplosion.misc.Utilities;

import java.util.LinkedList;
import java.util.Queue;

public class AchievementNotification extends View 
{
	/**
	 * Pending banners in arrival order; shared by all instances, so banners created together are
	 * shown one after another instead of overlapping.
	 */
	private static Queue<AchievementNotification> queue = new LinkedList<AchievementNotification>();
	/**
	 * Banner now on screen, or null when the next queued one may start; it is cleared only after
	 * the slide-out finishes.
	 */
	private static AchievementNotification currentNotification;
	/**
	 * Resting Y of a shown banner, read from the layout once when the class loads.
	 */
	private static int notificationY = Utilities.getIntYValue(Layout.getDefaultProperties().getChildDictionary("GameScene.AchievementNotification", false), "notificationY");
	private static float NOTIFICATION_ANIMATE_TIME = 0.15f;
	private static float NOTIFICATION_ONSCREEN_TIME = 1.5f;
	
	private ImageView background;
	private ImageView icon;
	private Label achievementName;
	private Label achievementUnlockedText;
	private boolean dismissed;
	
	/**
	 * The banner takes the background image's size, the icon is scaled so its width matches
	 * iconRect's width, and both labels start at the icon's right edge plus the padding.
	 */
	public AchievementNotification(String name, Image image)
	{
		Dictionary properties = Layout.getDefaultProperties().getChildDictionary("GameScene.AchievementNotification", false);
		background = new ImageView("achievement_notification.ctx");
		addSubview(background);
		setSize(background.getSize());
		
		icon = new ImageView(image);
		
		Rect iconRect = properties.getRect("iconRect");
		icon.setPosition(iconRect.x, iconRect.y);
		// Scale is taken from width alone; an iconRect 48 wide over a 96-wide image gives 0.5, and
		// the height shrinks by the same factor.
		float newScale = iconRect.width / icon.getWidth();
		icon.setScale(newScale);
		addSubview(icon);
		
		int iconPadding = properties.getInt("iconTextPadding");
		int textOffset = (int) (iconRect.rightEdge() + iconPadding);
		
		achievementName = new Label("GameScene.AchievementNotification.titleLabel");
		achievementName.setText(name);
		
		achievementUnlockedText = new Label("GameScene.AchievementNotification.unlockedLabel");
		achievementUnlockedText.setText("Achievement Unlocked!");
		
		achievementName.sizeToFit();
		achievementUnlockedText.sizeToFit();
		
		addSubview(achievementName);
		addSubview(achievementUnlockedText);
		
		achievementName.setPosition(textOffset, properties.getInt("titleY"));
		achievementUnlockedText.setPosition(textOffset, properties.getInt("unlockedY"));
	}
	
	public void display()
	{
		displayNotification(this);
	}
	
	/**
	 * The flag makes repeat calls harmless, so a second call during the slide-out does not start
	 * another slide-out.
	 */
	protected void dismiss()
	{
		if (!dismissed)
		{
			dismissed = true;
			doDismissNotification(this);
		}
	}
	
	private static void displayNotification(final AchievementNotification note)
	{
		queue.add(note);
		
		displayNextNotification();
	}
	
	/**
	 * Does nothing while a banner is current; on an empty queue poll returns null, so the slot
	 * stays null.
	 */
	private static void displayNextNotification()
	{
		if (currentNotification == null)
		{
			currentNotification = queue.poll();
			
			if (currentNotification != null)
			{
				doDisplayNotification(currentNotification);
			}
		}
	}
	
	private static void doDisplayNotification(final AchievementNotification note)
	{
		// Reset so a banner shown before can be dismissed again on a later showing.
		note.dismissed = false;
		Director.addOverlayView(note);
		
		// Centres the banner horizontally; a start Y of minus its height puts it fully above the
		// top edge.
		float xVal = ( Director.nominalScreenSize.width - note.getWidth() ) / 2.0f;
		float startYOffscreen = -note.getHeight();
		float endYOnscreen = notificationY;
		note.setPosition(xVal, startYOffscreen);
		
		// Repeating each endpoint as a Bezier control point eases the slide; after the onscreen
		// wait the banner dismisses itself.
		note.addAction(
			new SequenceAction(
				new MoveAction(note, 
					NOTIFICATION_ANIMATE_TIME, 
					new float[][] { {xVal, xVal, xVal, xVal}, { startYOffscreen, startYOffscreen, endYOnscreen, endYOnscreen } }, 
					BezierActionOffsetType.ABSOLUTE),
					new WaitAction(NOTIFICATION_ONSCREEN_TIME),
					new CallFunctionAction(new Runnable()
					{
						public void run()
						{
							note.dismiss();
						}
					})
			));
	}
	
	private static void doDismissNotification(final AchievementNotification note)
	{
		float xVal = ( Director.nominalScreenSize.width - note.getWidth() ) / 2.0f;
		float startYOnscreen = notificationY;
		float endYOffscreen = - note.getHeight();
		
		note.addAction(
			new SequenceAction(
				new MoveAction(note, 
					NOTIFICATION_ANIMATE_TIME, 
					new float[][] { {xVal, xVal, xVal, xVal}, { startYOnscreen, startYOnscreen, endYOffscreen, endYOffscreen } }, 
					BezierActionOffsetType.ABSOLUTE),
					new CallFunctionAction(new Runnable()
					{
						public void run()
						{
							Director.removeOverlayView(note);
							// The slot must be cleared before displayNextNotification, which
							// otherwise sees a current banner and leaves the queue waiting.
							currentNotification = null;
							displayNextNotification();
						}
					})
			));
	}
}
