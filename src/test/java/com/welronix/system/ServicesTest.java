/*
 * Runs several platform services end to end in one test. With coarse location granted, a simulated
 * network fix reaches the ad requests made in play. It also downloads and caches a remote resource
 * from MarketingServer, schedules a local notification and delivers its alarm by hand, and opens
 * the NOOK store through BNStoreHelperActivity.
 */
package com.welronix.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.ads.AdRequest;
import com.welronix.host.Host;
import com.welronix.host.MarketingServer;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.notifications.LocalAlarmReceiver;
import com.welronix.system.notifications.LocalNotification;
import com.welronix.wordsplosion.MainApplication;
import com.welronix.wordsplosion.Player;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	@Test
	public void locationForAdsRemoteResourceLocalNotificationAndNookStorePage() throws Exception {
		// The permission is granted before Host.start, so the app can register for location when
		// it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Host host = Host.start();
		MainApplication app = host.activity;

		// With the permission the app listens for the network location, and the ads asked for in play carry the fix.
		LocationManager locations = app.getSystemService(LocationManager.class);
		assertFalse(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setAccuracy(100);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// The short idle lets the listener take the fix before play asks for ads.
		host.idle(0.2);
		// Ad requests made before play are counted, so only the ones from play are checked.
		int before = AdRequest.made.size();
		Player.play(host);
		assertTrue(host.idleUntil(() -> AdRequest.made.size() > before, 30));
		// Only the requests made after the fix are checked, each to within 1e-9 of the set
		// coordinates.
		for (AdRequest request : AdRequest.made.subList(before, AdRequest.made.size())) {
			assertEquals(48.85, request.location.getLatitude(), 1e-9);
			assertEquals(2.35, request.location.getLongitude(), 1e-9);
		}

		// A remote resource is downloaded from the server, kept, and read as the app's resources are.
		String url = "http://127.0.0.1:" + MarketingServer.PORT + "/content/en/welcome.html";
		ResourceLoader loader = ResourceLoader.getInstance();
		assertFalse(loader.resourceExists(url));
		// The true argument leads to a download, since the resource is not there yet, as the check
		// above shows.
		assertNotNull(RemoteResource.getLocalFileForRemoteResource(url, true));
		assertTrue(loader.resourceExists(url));
		assertTrue(new String(loader.loadResourceNamed(url).readAllBytes(), StandardCharsets.UTF_8).contains("Welcome!"));

		// A local notification sets an alarm; the alarm's broadcast to LocalAlarmReceiver posts it.
		long at = System.currentTimeMillis() + 3600 * 1000;
		// The id 5 given here is the same id the notification is looked up by below.
		new LocalNotification(5, null, "Today's word is waiting", at).schedule();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
		// The receiver is called directly with the intent saved in the alarm's PendingIntent,
		// which stands for the alarm going off.
		new LocalAlarmReceiver().onReceive(app.getApplicationContext(), shadowOf(alarm.operation).getSavedIntent());
		Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
		assertEquals("Today's word is waiting", shown.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the notification opens the main activity.
		assertEquals(MainApplication.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// The NOOK store's page: the helper activity opens the shop's details for the EAN and ends when the shop returns.
		AppInstanceInfo.StoreType.BARNES_AND_NOBLE.openStore("2940045012345");
		// The helper is only queued at this point, so it is built and run by hand below.
		Intent helperIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(BNStoreHelperActivity.class.getName(), helperIntent.getComponent().getClassName());
		// setup takes the helper through creation and resume, and that is when it starts the shop
		// for a result.
		BNStoreHelperActivity helper = Robolectric.buildActivity(BNStoreHelperActivity.class, helperIntent).setup().get();
		ShadowActivity.IntentForResult shop = shadowOf(helper).getNextStartedActivityForResult();
		assertEquals("com.bn.sdk.shop.details", shop.intent.getAction());
		assertEquals("2940045012345", shop.intent.getStringExtra("product_details_ean"));
		assertFalse(helper.isFinishing());
		// Giving back a result is what lets the helper finish, as the checks before and after it
		// show.
		shadowOf(helper).receiveResult(shop.intent, Activity.RESULT_OK, null);
		assertTrue(helper.isFinishing());
	}
}
