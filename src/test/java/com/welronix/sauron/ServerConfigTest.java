/*
 * Checks the first analytics upload at start: its query parameters and the opening fields of the
 * binary batch. It then checks that the config the server sends back is stored as Sauron's config
 * and app config, and that a config from a later upload replaces it. Along the way it checks how
 * an overlong event value is cut in the batch.
 */
package com.welronix.sauron;

import static org.junit.Assert.*;

import com.welronix.host.Host;
import com.welronix.host.MarketingServer;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.ConcreteAnalytics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {
	@Test
	public void theSessionsBatchBringsTheConfigThatConfiguresAdPoints() throws Exception {
		Host host = Host.start();
		MarketingServer server = host.server;
		// The session's first batch goes out at start, with the app's parameters, and opens with the session's start.
		assertTrue(host.idleUntil(() -> !server.analyticsBatches.isEmpty(), 30));
		// Wrapping the parameters in "&" lets every "&key=value&" check match whole parameters,
		// even the first and the last.
		String parameters = "&" + server.sessionParameters.get(0) + "&";
		assertTrue(parameters, parameters.contains("&appID=com.welronix.wordsplosion&"));
		assertTrue(parameters, parameters.contains("&version=" + host.activity.getVersionName() + "&"));
		assertTrue(parameters, parameters.contains("&store=google&"));
		assertTrue(parameters, parameters.contains("&needAppConfig=true&"));
		// The Director has the screen's size before the first upload.
		assertTrue(parameters, parameters.contains("&screenWidth=" + Host.SCREEN_WIDTH + "&"));
		assertTrue(parameters, parameters.contains("&screenHeight=" + Host.SCREEN_HEIGHT + "&"));
		// DataInputStream reads big-endian, field by field, in the order the batch was written.
		DataInputStream batch = new DataInputStream(new ByteArrayInputStream(server.analyticsBatches.get(0)));
		// Only a lower bound is checked for the leading short, then a single byte that must be 1.
		assertTrue(batch.readShort() >= 2);
		assertEquals(1, batch.readByte());
		// This int is read only to skip it, so the next read lands on the session ID.
		batch.readInt();
		assertEquals(ConcreteAnalytics.getLatestSessionID(), batch.readInt());

		// The config the server answers becomes Sauron's.
		assertTrue(host.idleUntil(() -> Sauron.getConfig() != null, 30));
		assertEquals("AdMobInterstitial",
				Sauron.getConfig().getChildDictionary("adPoints.gamescreen_interstitial.configs.102", false).getString("type"));
		assertEquals(180, Sauron.getAppConfig().getInt("timeInterval"));

		// The config of a later call, here when the app goes to the background, replaces the one loaded before.
		server.config = MarketingTest.configWith("").replaceFirst("<integer>180</integer>", "<integer>240</integer>");
		// An event's value longer than its size byte counts goes cut to 255 bytes, and the events after it go too.
		Analytics.logEvent("Long Value", "x".repeat(300), "detail");
		// A plain event logged after the long one; finding it later shows that the cut did not
		// stop the events after it.
		Analytics.logEvent("After Long Value");
		// Pausing triggers the next upload, whose answer carries the edited config.
		host.pause();
		assertTrue(host.idleUntil(() -> Sauron.getAppConfig().getInt("timeInterval") == 240, 30));
		// The check needs "detail", then a length byte of 255, then 255 x's, with no run of 256,
		// so the 300-char value was cut to exactly 255.
		assertTrue(host.idleUntil(() -> server.analyticsBatches.stream().map(sent -> new String(sent, StandardCharsets.ISO_8859_1))
				.anyMatch(data -> data.contains("detail" + (char) 255 + "x".repeat(255)) && !data.contains("x".repeat(256))
						&& data.contains("After Long Value")), 30));
	}
}
