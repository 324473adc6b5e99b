/*
 * Checks that a config whose expired entry is marked critical makes the app show an update dialog
 * at start that back cannot close, swaps the game for a still, empty scene, and, on Update, opens
 * the store page and finishes the activity. The server config, dialog wait, frame check and
 * started-activity helpers come from MarketingTest.
 */
package com.welronix.sauron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.welronix.host.Host;
import com.welronix.host.MarketingServer;
import com.welronix.ui.Director;
import com.welronix.ui.view.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CriticalUpdateTest {
	@Test
	public void aCriticalUpdateHoldsTheGameUntilItOpensTheStore() throws Exception {
		// The config is set before Host.start, so it is already in place when the app first asks
		// the server.
		MarketingServer.start().config = MarketingTest.configWith("<key>expired</key><dict><key>critical</key><true/></dict>");
		Host host = Host.start();
		AlertDialog update = MarketingTest.nextDialog(host, null);
		assertEquals("Update Required", shadowOf(update).getTitle());
		assertTrue(shadowOf(update).getMessage().toString().startsWith("This version of "));

		// The game's scenes give way to an empty one that stands still, and back does not close the dialog.
		assertTrue(host.idleUntil(() -> Director.getCurrentScene().getClass() == Scene.class, 10));
		// Each framesRun poll idles 0.3, so this loop ends once a whole poll sees no new frame.
		assertTrue(host.idleUntil(() -> !MarketingTest.framesRun(host), 10));
		// Back is sent as a full press, down then up, since a dialog acts on back only at the
		// release that follows a press.
		update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The short idle lets anything the key posted run before the dialog is checked.
		host.idle(0.2);
		assertTrue(update.isShowing());

		// Update opens the store's page and ends the app.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent page = MarketingTest.startedActivity(host);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("market://details?id=com.welronix.wordsplosion"), page.getData());
		// Finishing the activity is how the app ends here, right after handing off to the store.
		assertTrue(host.activity.isFinishing());
	}
}
