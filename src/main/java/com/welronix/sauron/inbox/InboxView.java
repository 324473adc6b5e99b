/*
 * Builds the title bar and list once, then rebuilds the list's content whenever the inbox items
 * change. openMessage() registers a content observer for the item and asks the item to load. The
 * content arrives through showContent(), which parses the content type, creates the web view on
 * the UI thread and attaches it on the main thread only if that item is still the open one.
 * openItem, contentObserver and messageView form the open-message state that closeMessage()
 * clears, and back() closes an open message before the inbox itself.
 */
package com.welronix.sauron.inbox;

import com.welronix.sauron.concreteads.MarketingWebView;
import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.View;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The inbox, over the whole key window: a title bar ("Inbox", "Close") above a scrolling list of
 * one InboxRowView per message. An opened message is shown in a MarketingWebView below the title
 * bar. The back key or a tap on the title bar closes the open message, else the inbox, which then
 * posts INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION.
 */
public class InboxView extends View {
	/**
	 * Field initializers run before the constructor body, so the title bar height (one row icon
	 * side) is ready for the layout there.
	 */
	private final float titleHeight = InboxRowView.getInboxIconSize();
	private final ScrollView list = new ScrollView();
	/** Keeps the observers registered as long as the inbox lives. */
	private final Object itemsObserver;
	private Object contentObserver;
	private InboxItem openItem;
	private NativeViewWrapper messageView;

	public InboxView() {
		setSize(Director.screenSize);
		setBackgroundColor(0, 0, 0, 0.9f);
		Font font = Font.getFont(null, titleHeight * 0.5f, false);
		Label title = new Label();
		Label close = new Label();
		title.setText("Inbox");
		close.setText("Close");
		for (Label label : new Label[] { title, close }) {
			label.setFont(font);
			label.sizeToFit();
			addSubview(label);
		}
		// Labels are centred vertically in the bar, with a side margin of a quarter bar height: 24
		// pixels for a 96-pixel bar.
		title.setPosition(titleHeight / 4, (titleHeight - title.getHeight()) / 2);
		close.setPosition(getWidth() - titleHeight / 4 - close.getWidth(), (titleHeight - close.getHeight()) / 2);
		list.setPositionAndSize(0, titleHeight, getWidth(), getHeight() - titleHeight);
		addSubview(list);
		showRows();
		itemsObserver = NotificationCenter.getDefaultCenter().addObserver(InboxManager.INBOX_ITEMS_CHANGED_NOTIFICATION, null, new NotificationCenter.NotificationRunnable() {
			public void run(Notification n) {
				showRows();
			}
		});
	}

	/**
	 * Replaces the whole list content. Rows are stacked with a 1-pixel gap, so three 144-pixel
	 * rows sit at 0, 145 and 290 and the content is 435 tall.
	 */
	private void showRows() {
		View rows = new View();
		float y = 0;
		for (InboxItem item : InboxManager.getSharedManager().getInboxItems()) {
			InboxRowView row = new InboxRowView(item, getWidth());
			row.setPosition(0, y);
			y += row.getHeight() + 1;
			rows.addSubview(row);
		}
		rows.setSize(getWidth(), y);
		list.setContentView(rows);
	}

	/** Marks the item read, loads its content and shows it. */
	public void openMessage(final InboxItem item) {
		// Any earlier message goes first, with its observer and web view, so only one message is
		// open at a time.
		closeMessage();
		openItem = item;
		item.setRead(true);
		// Registered before loadContent() so that a notification posted while it runs is not
		// missed.
		contentObserver = NotificationCenter.getDefaultCenter().addObserver(InboxItem.CONTENT_DID_LOAD_NOTIFICATION, item,
				new NotificationCenter.NotificationRunnable() {
					public void run(Notification n) {
						showContent(item, n.getUserInfo());
					}
				});
		item.loadContent();
	}

	/** Puts the loaded content in a web view (made on the UI thread) under the title bar. */
	@SuppressWarnings("unchecked")
	private void showContent(final InboxItem item, Map<String, ?> content) {
		final byte[] data = (byte[])content.get(InboxItem.CONTENT_KEY);
		final URL url = (URL)content.get(InboxItem.URL_KEY);
		Map<String, String> headers = (Map<String, String>)content.get(InboxItem.CONTENT_HEADERS_KEY);
		// Only the lower-case content-type header is looked up; without headers the content is
		// taken as UTF-8 HTML.
		String type = headers == null || headers.get("content-type") == null ? "text/html" : headers.get("content-type");
		final String mimeType = type.split(";")[0].trim();
		int charsetAt = type.indexOf("charset=");
		// For text/html; charset="ISO-8859-1", the 8 skips charset=, the split drops any later
		// parameter and the quotes are removed, leaving ISO-8859-1, while mimeType is text/html.
		final Charset charset = charsetAt < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(charsetAt + 8).split(";")[0].trim().replace("\"", ""));
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			public void run() {
				final MarketingWebView webView = new MarketingWebView();
				webView.setDelegate(new MessageDelegate());
				webView.loadData(url.toString(), new String(data, charset), mimeType, "utf-8", null);
				Director.runOnMainThread(new Runnable() {
					public void run() {
						// Content for a message that was closed or replaced in the meantime is
						// dropped, and a second content notification adds no second view.
						if (openItem == item && messageView == null) {
							messageView = new NativeViewWrapper(webView);
							messageView.setPositionAndSize(0, titleHeight, getWidth(), getHeight() - titleHeight);
							addSubview(messageView);
						}
					}
				});
			}
		});
	}

	private void closeMessage() {
		if (contentObserver != null) {
			NotificationCenter.getDefaultCenter().removeObserver(contentObserver);
		}
		// Clearing openItem is what makes a showContent() still in flight drop its web view.
		contentObserver = null;
		openItem = null;
		if (messageView != null) {
			messageView.removeFromParent();
		}
		messageView = null;
	}

	/** Closes the open message, else the inbox. */
	private void back() {
		if (openItem != null) {
			closeMessage();
		} else {
			// Removed before posting, so observers of the notification see the inbox already gone.
			removeFromParent();
			NotificationCenter.getDefaultCenter().postNotification(InboxManager.INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION, this);
		}
	}

	@Override
	public boolean escapePressed(KeyEvent event) {
		back();
		return true;
	}

	/** Touches that reach the inbox itself (not a row) are taken; a tap on the title bar goes back. */
	@Override
	public boolean touchBegan(Touch touch, TouchEvent event) {
		return true;
	}

	@Override
	public boolean touchEnded(Touch touch, TouchEvent event) {
		// The title bar is the top titleHeight pixels, so a tap on either label or between them
		// goes back.
		if (touch.getPositionInView(this, null).y < titleHeight) {
			back();
		}
		return true;
	}

	/** A message page browses in place; its close action (or the back key in it) closes it. */
	private class MessageDelegate implements MarketingWebView.Delegate {
		public boolean webViewShouldStartLoadOfURL(MarketingWebView view, String url) {
			return true;
		}

		public boolean webViewShouldOpenInternalURL(MarketingWebView view, String url) {
			return true;
		}

		public boolean webViewShouldOpenExternalURL(MarketingWebView view, String url) {
			return true;
		}

		public void webViewDidStartLoad(MarketingWebView view) {
		}

		public void webViewDidFinishLoad(MarketingWebView view) {
		}

		public void webViewDidFailLoadWithError(MarketingWebView view, int errorCode, String description, String failingUrl) {
		}

		public void webViewDidReceiveCloseAction(MarketingWebView view) {
			// Hops to the main thread because closeMessage() changes the view tree and the
			// open-message state used there.
			Director.runOnMainThread(new Runnable() {
				public void run() {
					closeMessage();
				}
			});
		}
	}
}
