/*
 * Tests the update and rate prompts, the analytics upload of their choices and the install
 * referrer, and that no location is used without permission. It also holds helpers that
 * CriticalUpdateTest and ServerConfigTest share: building a server config from the bundled
 * config.plist, and polling the Host for frames, dialogs and started activities. Every wait goes
 * through host.idleUntil, so each check is retried until it passes or the limit runs out.
 */
package com.welronix.sauron;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.google.ads.AdRequest;
import com.welronix.host.Host;
import com.welronix.host.MarketingServer;
import com.welronix.ui.Director;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MarketingTest {
	/** The server stand-in's config with the entries (plist keys and values) added at its top. */
	static String configWith(String entries) throws IOException {
		// The file is read fresh on each call, so earlier edits never carry over into the next
		// config.
		String config = new String(Files.readAllBytes(Paths.get("stubs/host/server/config.plist")), StandardCharsets.UTF_8);
		// The first "<dict>" in the plist is the root, so the entries land at its top level.
		// Because replaceFirst reads its replacement as a pattern, entries must not hold "$" or
		// "\".
		return config.replaceFirst("<dict>", "<dict>" + entries);
	}

	/** Whether the game draws frames. */
	static boolean framesRun(Host host) {
		long frames = Director.getFrameCount();
		host.idle(0.3);
		// True only if at least one frame was drawn during the 0.3 idle. Callers poll it, so every
		// poll adds that much game time.
		return Director.getFrameCount() > frames;
	}

	/** Waits for a dialog other than the one given to show, and returns it. */
	static AlertDialog nextDialog(Host host, AlertDialog previous) {
		assertTrue(host.idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Leaving out previous lets a caller wait past a dialog that still counts as the
			// latest after it closes.
			return dialog != null && dialog != previous && dialog.isShowing();
		}, 30));
		// Nothing runs between the wait and this line, so this is the dialog the wait just
		// matched.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the app to start an activity, and returns its intent. */
	static Intent startedActivity(Host host) {
		// peek leaves the intent queued, and get then removes it, so a later call sees the next
		// activity.
		assertTrue(host.idleUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null, 10));
		return shadowOf(host.activity).getNextStartedActivity();
	}

	/** An event's value as a batch carries it: the key and the value, each after its length byte. */
	private static String eventValue(String key, String value) {
		// Each length goes in as one char, so this matches only for keys and values under 256
		// chars. For example, eventValue("firstPromptChoice", "Love it!") is char 17, the key,
		// char 8, then the value.
		return (char) key.length() + key + (char) value.length() + value;
	}

	/** Whether an analytics batch the server got holds all the texts. */
	private static boolean uploaded(MarketingServer server, String... texts) {
		for (byte[] batch : server.analyticsBatches) {
			// ISO_8859_1 turns each byte into the char of the same value, so length bytes survive
			// decoding and match eventValue's chars.
			String data = new String(batch, StandardCharsets.ISO_8859_1);
			boolean all = true;
			for (String text : texts) {
				// All texts must appear in the same batch; if no batch holds every one, or there
				// are no batches, the result is false.
				all &= data.contains(text);
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theUpdateAndRatePromptsShowAndTheirEventsAndTheReferrerReachTheServer() throws Exception {
		// The store tells the app where it was installed from before its first start; location is not allowed.
		Application context = RuntimeEnvironment.getApplication();
		// This is sent before Host.start, so the referrer is recorded before the app first runs.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
				.putExtra("referrer", "utm_source=news&utm_medium=banner"));
		// Both location permissions are denied, so the checks at the end cover the case with no
		// permission at all.
		shadowOf(context).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		MarketingServer server = MarketingServer.start();
		server.config = configWith("<key>expired</key><dict><key>critical</key><false/></dict>");
		Host host = Host.start();
		// Twenty minutes of play have passed: the rate prompt's session time.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1201));

		// The update dialog from the "expired" config holds the game until Later.
		AlertDialog update = nextDialog(host, null);
		assertEquals("Update Available", shadowOf(update).getTitle());
		assertTrue(host.idleUntil(() -> !framesRun(host), 10));
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(host.idleUntil(() -> framesRun(host), 10));

		// The menu asks for a rating: Love it!, then OK opens the store's page.
		AlertDialog rate = nextDialog(host, update);
		// The rate prompt is a list dialog, and item 0 is the first choice.
		assertEquals("Love it!", shadowOf(rate).getItems()[0]);
		shadowOf(rate).clickOnItem(0);
		// The follow-up dialog is waited for as a new dialog after rate, and its OK opens the
		// store.
		nextDialog(host, rate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent page = startedActivity(host);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("market://details?id=com.welronix.wordsplosion"), page.getData());

		// Going to the background uploads the choices and the referrer.
		host.controller.pause();
		// "news / banner" is the utm_source and utm_medium from the referrer, joined by " / ".
		assertTrue(host.idleUntil(() -> uploaded(server, "Rate Prompt Completed", eventValue("firstPromptChoice", "Love it!"),
				eventValue("secondPromptChoice", "OK"), "news / banner"), 30));

		// Without the permission the app asks for no location and the ads get none.
		LocationManager locations = host.activity.getSystemService(LocationManager.class);
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		// This checks the list is not empty, so the loop below cannot pass with nothing to check.
		assertFalse(AdRequest.made.isEmpty());
		for (AdRequest request : AdRequest.made) {
			assertNull(request.location);
		}
	}
}
