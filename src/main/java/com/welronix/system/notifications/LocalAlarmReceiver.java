/*
 * Handles a scheduled alarm broadcast by reading the notification identifier from the intent
 * extras and presenting the matching pending LocalNotification, on Honeycomb or later only.
 */
package com.welronix.system.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.Store;
import com.welronix.util.Log;

public class LocalAlarmReceiver extends BroadcastReceiver
{
	static final String EXTRA_IDENTIFIER_KEY = "com.welronix.LocalNotification.identifier";
	
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			 
			try {
				if (ConcreteApplication.getConcreteApplication() == null) {
					// With no application instance, Store is given the receiver's context before
					// the pending notification is looked up.
					Store.setContext(context);
				}
				
				final int identifier = intent.getExtras().getInt(EXTRA_IDENTIFIER_KEY);
				
				LocalNotification notification = LocalNotification.getPendingNotification(identifier);
				
				if (notification == null) {
					Log.tagW("LocalAlarmReceiver", "Received alarm for notification with ID %d, but no pending notification with that identifier.", identifier);
				}
				else {
					notification.presentNow(context);
				}
			}
			catch (Throwable t) {
				// Any failure, including absent extras, is logged and swallowed, so the broadcast
				// handler does not throw.
				Log.tagE("LocalAlarmReceiver", "Exception handling alarm (for notification)", t);
			}
		}
	}
}
