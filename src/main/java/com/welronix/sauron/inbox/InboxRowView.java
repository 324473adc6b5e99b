/*
 * Builds a fixed-height row from one InboxItem: the icon at the left, subject and summary labels
 * beside it, and a right-aligned date, all scaled from the icon size. Two notification observers
 * keep the row current. Icon changes from the item reload the image on the main thread, and any
 * unread-count change re-reads the item's read flag to reset the background. touchBegan() claims
 * every touch so that touchEnded() can open the message when the finger lifts inside the row.
 */
package com.welronix.sauron.inbox;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.View;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;

import java.text.DateFormat;

/**
 * One inbox row: the message's icon, subject, summary and date, brighter while unread. A tap
 * opens the message in the inbox.
 */
public class InboxRowView extends View {
	private final InboxItem item;
	private final ImageView icon;
	/** Keep the observers registered as long as this row lives. */
	private final Object iconObserver, readObserver;

	/** @return the side, in pixels, of the icons asked of the server for rows (48 dp) */
	public static int getInboxIconSize() {
		// At density 2 this is round(96) = 96 pixels; at density 1.5 it is 72.
		return Math.round(48 * ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density);
	}

	InboxRowView(final InboxItem item, float width) {
		this.item = item;
		int iconSize = getInboxIconSize();
		float pad = iconSize / 4f;
		// The padding is a quarter icon, so with a 96-pixel icon pad is 24 and the row is 144
		// tall.
		setSize(width, iconSize + 2 * pad);
		icon = new ImageView(item.loadIcon(iconSize));
		icon.setPositionAndSize(pad, pad, iconSize, iconSize);
		addSubview(icon);
		// Text starts one icon plus two pads in (144 for a 96-pixel icon); the summary sits half
		// an icon below the subject, in a smaller font.
		label(item.getSubject(), iconSize * 0.4f, iconSize + 2 * pad, pad);
		label(item.getSummary(), iconSize * 0.3f, iconSize + 2 * pad, pad + iconSize * 0.5f);
		if (item.getDate() != null) {
			Label date = label(DateFormat.getDateInstance(DateFormat.SHORT).format(item.getDate()), iconSize * 0.3f, 0, pad);
			// Right-aligned by the label's measured width, which is why label() returns the label
			// after sizeToFit().
			date.setX(width - pad - date.getWidth());
		}
		updateReadState();
		// Icons arrive on a background thread; views change on the main thread.
		iconObserver = NotificationCenter.getDefaultCenter().addObserver(InboxItem.ICON_DID_CHANGE_NOTIFICATION, item,
				new NotificationCenter.NotificationRunnable() {
					public void run(Notification n) {
						Director.runOnMainThread(new Runnable() {
							public void run() {
								icon.setImage(item.loadIcon(getInboxIconSize()));
							}
						});
					}
				});
		// Any sender counts, because the row only re-reads its own item's read flag.
		readObserver = NotificationCenter.getDefaultCenter().addObserver(InboxManager.UNREAD_COUNT_CHANGED_NOTIFICATION, null,
				new NotificationCenter.NotificationRunnable() {
					public void run(Notification n) {
						updateReadState();
					}
				});
	}

	private Label label(String text, float fontSize, float x, float y) {
		Label label = new Label();
		// A null text becomes an empty label rather than failing.
		label.setText(text == null ? "" : text);
		label.setFont(Font.getFont(null, fontSize, false));
		label.sizeToFit();
		label.setPosition(x, y);
		addSubview(label);
		return label;
	}

	private void updateReadState() {
		float level = item.getRead() ? 0.1f : 0.3f;
		setBackgroundColor(level, level, level, 1);
	}

	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		return true;
	}

	@Override
	public boolean touchEnded(Touch touch, TouchEvent event) {
		Point p = touch.getPositionInView(this, null);
		// Lifting the finger outside the row, as after a drag, opens nothing.
		if (p.x >= 0 && p.y >= 0 && p.x < getWidth() && p.y < getHeight()) {
			InboxManager.getSharedManager().showInbox(item);
		}
		return true;
	}
}
