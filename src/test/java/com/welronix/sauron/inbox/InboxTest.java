/*
 * Checks that the inbox fetches the server's single message, reports it as unread, and on showing
 * opens it in a web view and marks it read. The view tree is searched on the frame thread with
 * find, which PushLaunchTest also uses.
 */
package com.welronix.sauron.inbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.welronix.host.Host;
import com.welronix.sauron.concreteads.MarketingWebView;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.view.NativeViewWrapper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	/** The first view of the type under root, or null; call on the frame thread. */
	static <T> T find(View root, Class<T> type) {
		// The root itself is checked first, so the search is depth-first in pre-order and returns
		// the first match in child order.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (View child : root.getSubviews()) {
			T found = find(child, type);
			if (found != null) {
				return found;
			}
		}
		// Reached when neither the root nor any subview below it matches.
		return null;
	}

	@Test
	public void theInboxListsTheServersMessagesAndOpensOne() throws Exception {
		Host host = Host.start();
		InboxManager inbox = InboxManager.getSharedManager();
		assertTrue(host.idleUntil(() -> inbox.getInboxItems() != null && !inbox.getInboxItems().isEmpty(), 30));
		List<InboxItem> items = inbox.getInboxItems();
		assertEquals(1, items.size());
		InboxItem item = items.get(0);
		assertEquals("welcome1", item.getMessageID());
		assertEquals("Welcome to Wordsplosion", item.getSubject());
		assertTrue(host.idleUntil(() -> inbox.getUnreadCount() == 1, 10));

		// The menu's inbox button shows the inbox at its newest unread message.
		host.onFrameThread(() -> {
			// onFrameThread returns what the lambda gives, so this void call has to return null.
			inbox.showInbox();
			return null;
		});
		assertTrue(inbox.isInboxShowing());
		InboxView view = host.onFrameThread(() -> find(Director.getKeyWindow(), InboxView.class));
		assertNotNull(host.onFrameThread(() -> find(view, InboxRowView.class)));
		// The web page is wrapped in a NativeViewWrapper that appears only after some delay, so it
		// is polled for before it is fetched.
		assertTrue(host.idleUntilOnFrameThread(() -> find(view, NativeViewWrapper.class) != null, 30));
		MarketingWebView page = (MarketingWebView) host.onFrameThread(() -> find(view, NativeViewWrapper.class)).getNativeView();
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome!"));
		// Opening the message marks it read right away, while the unread count catches up only
		// after idling.
		assertTrue(item.getRead());
		assertTrue(host.idleUntil(() -> inbox.getUnreadCount() == 0, 10));
	}
}
