/*
 * Keeps scheduled notifications in a plist in the Store so that they last until their alarm fires.
 * schedule writes the entry under the class lock, then sets a wake-up alarm whose broadcast
 * carries the identifier. getPendingNotification rebuilds the object from the saved entry, and
 * presentNow posts it and removes the entry. setMainContext must be called before schedule,
 * because schedule uses that context for the alarm.
 */
package com.welronix.system.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;

/**
 * A notification shown by the system at a set time, also while the app is not running. schedule()
 * records it in the Store file "CSLocalNotifications" (a plist: identifier -> {title, message,
 * fireTime}) and sets an AlarmManager alarm for LocalAlarmReceiver, which reads it back with
 * getPendingNotification and calls presentNow.
 */
public class LocalNotification {
	private static final String STORE_NAME = "CSLocalNotifications";
	private static final Store.StoreLocationType STORE_LOCATION = Store.StoreLocationType.APPLICATION;
	private static final String CHANNEL_ID = "CSLocalNotifications";

	private static Context mainContext;

	private final int identifier;
	private final String title;
	private final String message;
	private final long fireTime;

	/** The context used to schedule alarms. */
	public static void setMainContext(Context context) {
		mainContext = context;
	}

	/**
	 * @param identifier Identifies the notification; scheduling another one with the same
	 *            identifier replaces it
	 * @param title The title, or null for the application's name
	 * @param message The text shown
	 * @param fireTime When to show it, in System.currentTimeMillis() time
	 */
	public LocalNotification(int identifier, String title, String message, long fireTime) {
		this.identifier = identifier;
		this.title = title;
		this.message = message;
		this.fireTime = fireTime;
	}

	/** Records the notification and sets its alarm. */
	public void schedule() {
		synchronized (LocalNotification.class) {
			// Read, change and write happen under one lock, so two schedule or remove calls in
			// this process cannot overwrite each other's entries. A missing or unreadable file
			// starts from an empty dictionary.
			Dictionary pending = readPending();
			Dictionary entry = new Dictionary();
			// A null title leaves no title key in the entry.
			if (title != null) {
				entry.putString("title", title);
			}
			entry.putString("message", message);
			entry.putLong("fireTime", fireTime);
			// Keys are the identifier as text. For example, identifier 7 is stored under "7", and
			// scheduling 7 again overwrites the earlier entry.
			pending.put(String.valueOf(identifier), entry);
			writePending(pending);
		}
		AlarmManager alarms = (AlarmManager) mainContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock time, which matches a fireTime from
		// System.currentTimeMillis(). The PendingIntent uses the identifier as its request code
		// with FLAG_UPDATE_CURRENT, so a second alarm for the same identifier replaces the first
		// instead of adding another.
		alarms.set(AlarmManager.RTC_WAKEUP, fireTime, getAlarmIntent(mainContext));
	}

	/**
	 * The scheduled notification with this identifier that has not been shown yet, or null.
	 */
	public static LocalNotification getPendingNotification(int identifier) {
		Dictionary entry;
		synchronized (LocalNotification.class) {
			entry = readPending().getDictionary(String.valueOf(identifier));
		}
		// Null when no entry was ever saved, or once presentNow has removed it.
		if (entry == null) {
			return null;
		}
		return new LocalNotification(identifier, entry.getString("title"), entry.getString("message"), entry.getLong("fireTime"));
	}

	/** Shows the notification now (tapping it opens the app) and forgets it. */
	public void presentNow(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String shownTitle = title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		Notification.Builder builder;
		// From API 26 a notification is posted to a channel, so the channel is registered before
		// the builder is created with its ID.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, shownTitle, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int icon = context.getApplicationInfo().icon;
		// An app whose icon is 0 gets the system info icon, because a notification needs a small
		// icon.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info).setContentTitle(shownTitle).setContentText(message)
				.setWhen(fireTime).setAutoCancel(true);
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null) {
			// The identifier also serves as the request code, so each notification gets its own
			// launch intent.
			builder.setContentIntent(PendingIntent.getActivity(context, identifier, launch, pendingIntentFlags()));
		}
		manager.notify(identifier, builder.build());
		// After this, getPendingNotification for the same identifier returns null.
		removePending(identifier);
	}

	private PendingIntent getAlarmIntent(Context context) {
		Intent intent = new Intent(context, LocalAlarmReceiver.class);
		intent.putExtra(LocalAlarmReceiver.EXTRA_IDENTIFIER_KEY, identifier);
		return PendingIntent.getBroadcast(context, identifier, intent, pendingIntentFlags());
	}

	private static int pendingIntentFlags() {
		// FLAG_IMMUTABLE exists from API 23 and is required when targeting API 31 or later. Older
		// versions get FLAG_UPDATE_CURRENT alone.
		return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	private static void removePending(int identifier) {
		synchronized (LocalNotification.class) {
			Dictionary pending = readPending();
			// The file is rewritten only when an entry was actually removed.
			if (pending.remove(String.valueOf(identifier)) != null) {
				writePending(pending);
			}
		}
	}

	private static Dictionary readPending() {
		byte[] data = Store.readData(STORE_NAME, STORE_LOCATION);
		if (data != null) {
			try {
				Object root = new PropertyList(data).getRootObject();
				// A root that is not a dictionary is treated like a missing file.
				if (root instanceof Dictionary) {
					return (Dictionary) root;
				}
			} catch (Exception e) {
				Log.tagE("LocalNotification", "Unreadable pending notifications", e);
			}
		}
		return new Dictionary();
	}

	private static void writePending(Dictionary pending) {
		// Write failures are logged and swallowed, so schedule still sets the alarm when the entry
		// could not be saved.
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PropertyListWriter.writeObjectToStream(pending, out);
			Store.writeData(out.toByteArray(), STORE_NAME, STORE_LOCATION);
		} catch (Exception e) {
			Log.tagE("LocalNotification", "Could not save pending notifications", e);
		}
	}
}
