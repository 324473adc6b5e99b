/*
 * Checks that a launch intent carrying push data with a message ID makes the app open the inbox by
 * itself on that message. It then finds the message's web view as InboxTest does.
 */
package com.welronix.sauron.inbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welronix.host.Host;
import com.welronix.sauron.concreteads.MarketingWebView;
import com.welronix.ui.Director;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.wordsplosion.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushLaunchTest {
	@Test
	public void aLaunchFromAPushOpensTheInboxOnItsMessage() throws Exception {
		// As a tapped push notification starts the app: its data names the server inbox's message.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainApplication.class);
		// The JSON names the same message ID, "welcome1", that the inbox holds in InboxTest.
		intent.putExtra("com.parse.Data", "{\"msgID\":\"welcome1\"}");
		Host host = Host.start(intent);
		InboxManager inbox = InboxManager.getSharedManager();
		// The wait here is longer than in InboxTest, since the inbox must load and then open
		// without any call from the test.
		assertTrue(host.idleUntil(inbox::isInboxShowing, 60));
		// InboxTest.find is package-private and static, so it is reused here.
		InboxView view = host.onFrameThread(() -> InboxTest.find(Director.getKeyWindow(), InboxView.class));
		assertTrue(host.idleUntilOnFrameThread(() -> InboxTest.find(view, NativeViewWrapper.class) != null, 30));
		MarketingWebView page = (MarketingWebView) host.onFrameThread(() -> InboxTest.find(view, NativeViewWrapper.class)).getNativeView();
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome!"));
	}
}
