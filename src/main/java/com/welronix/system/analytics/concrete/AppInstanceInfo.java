/*
 * Keeps process-wide static state that identifies this app install to a server: the app name,
 * build, store and custom parameters given to initialize; user, instance and config IDs that the
 * server assigns; and a running total of foreground session time. initialize must run first. It
 * loads saved IDs from a file, hooks pauseSession and resumeSession into the application's pause
 * and resume, restores the stored session total and starts timing. getParametersForServer builds
 * request parameters from this state. serverSuccess stores the IDs a reply returns and writes them
 * back to the same file.
 */
package com.welronix.system.analytics.concrete;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.welronix.system.BNStoreHelperActivity;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Size;

import java.util.HashMap;
import java.util.Map;

public class AppInstanceInfo {
	private static final String PREFERENCES_STORE = "AppInstanceInfo";
	private static final String SAVED_INFO_FILE = "appInstanceInfo.gz";
	private static final String TOTAL_SESSION_TIME_KEY = "TotalSessionTime";

	/**
	 * A value of -1 means the server has not assigned the ID yet. getParametersForServer leaves
	 * the ID out while it is -1, and a failed file read resets all three IDs to it.
	 */
	private static long userID = -1;
	private static long appInstanceID = -1;
	private static int appConfigID = -1;
	private static StoreType store;
	private static String build;
	private static String appName;
	private static Map<String, String> customParams;

	private static long totalSessionTime;
	private static long currentSessionStart;
	private static boolean sessionPaused;

	/**
	 * Read once, when the class loads, from the build dictionary; when true every server request
	 * carries test_config_mode.
	 */
	private static final boolean testConfigMode = Layout.getBuild().getDictionary("buildflags").getBoolean("testSauronMode");

	/**
	 * This enum specifies the store this copy of the app belongs to.
	 */
	public enum StoreType{
		// Second parameter is the identifier for this app on the market place
		GOOGLE("google", getPackageName()){

			// GOOGLE and AMAZON take their identifier from getPackageName while StoreType
			// initializes, so the application object must exist when the enum is first used.
			@Override
			public void openStore(String identifier) {
				String uri = "market://details?id=" + identifier;
				ConcreteApplication.getConcreteApplication().gotoURL(uri);				
			}
		},
		/**
		 * The identifier starts as null, so openStore() passes null unless setMyIdentifier has
		 * been called.
		 */
		BARNES_AND_NOBLE("bn", null){

			@Override
			public void openStore(String identifier) {
				// The identifier reaches the helper activity through a static field, so it has to
				// be set before the activity starts.
				BNStoreHelperActivity.EAN = identifier;
				ConcreteApplication app = ConcreteApplication.getConcreteApplication();
				Intent ourIntent = new Intent(app, BNStoreHelperActivity.class);
				app.startActivity(ourIntent);
			}
		},
		AMAZON("amazon", getPackageName()){

			@Override
			public void openStore(String identifier) {
				String uri = "http://www.amazon.com/gp/mas/dl/android?p=" + identifier;
				ConcreteApplication.getConcreteApplication().gotoURL(uri);
			}						
			
		},
		/**
		 * GENERIC and FUHU ignore openStore, so opening the store does nothing for them.
		 */
		GENERIC("generic", ""){

			@Override
			public void openStore(String identifier) {	
				
			}
		},
		FUHU("fuhu", ""){

			@Override
			public void openStore(String identifier) {	
				
			}
		};
		
		
		private StoreType(String name, String myIdentifier) {				
			this.name = name;
			this.myIdentifier = myIdentifier;
		}

		private String name;
		private String myIdentifier;

		public String getStoreName(){
			return name;
		}

		/**
		 * Enum constants are shared across the process, so this changes the identifier for every
		 * caller.
		 */
		public void setMyIdentifier(String myIdentifier) {
			this.myIdentifier = myIdentifier;
		}

		public String getMyIdentifier() {
			return myIdentifier;
		}
		
		public void openStore(){
			openStore(myIdentifier);
		}
		
		public abstract void openStore(String identifier);
	}

	public static StoreType getStore() {
		return store;
	}

	public static void initialize(String appName, String build, StoreType store, Map<String, String> customParams) {
		AppInstanceInfo.appName = appName;
		AppInstanceInfo.build = build;
		AppInstanceInfo.store = store;
		// The first map is kept as given, not copied. Later calls, or params already added by
		// setParameter, are merged into that same map.
		if (AppInstanceInfo.customParams == null){
			AppInstanceInfo.customParams = customParams;
		} else if (customParams != null){
			AppInstanceInfo.customParams.putAll(customParams);
		}

		loadInfoFromFile();

		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {

			@Override
			public void run() {
				pauseSession();
			}
		});

		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {

			@Override
			public void run() {
				resumeSession();
			}
		});

		// Restores the total that pauseSession saved before, then starts timing the current
		// foreground interval.
		totalSessionTime = Preferences.getPreferences(PREFERENCES_STORE).getLong(TOTAL_SESSION_TIME_KEY);
		resumeSession();
	}

	public static void setParameter(String key, String value) {
		if (customParams == null) {
			customParams = new HashMap<String, String>();
		}

		customParams.put(key, value);
	}

	private static void pauseSession() {
		// The total has to be computed before sessionPaused is set, because getTotalSessionTime
		// returns only the stored total once paused.
		totalSessionTime = getTotalSessionTime();
		sessionPaused = true;
		Preferences.getPreferences(PREFERENCES_STORE).set(TOTAL_SESSION_TIME_KEY, totalSessionTime);
		Preferences.getPreferences(PREFERENCES_STORE).savePreferences();
	}

	private static void resumeSession() {
		currentSessionStart = SystemClock.uptimeMillis();
		sessionPaused = false;
	}

	public static long getTotalSessionTime() {
		if (sessionPaused) {
			return totalSessionTime;
		}
		// Example: total 5000, interval started at uptime 100000, now 103000, giving 8000 ms.
		// uptimeMillis stops during deep sleep, so that time is not counted.
		return totalSessionTime + (SystemClock.uptimeMillis() - currentSessionStart);
	}

	public static String getPackageName(){
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		return new ComponentName(app.getApplicationContext(), app.getClass()).getPackageName();
	}
	
	public static String getAppName() {
		return appName;
	}

	public static int getAppConfigID() {
		return appConfigID;
	}

	public static Map<String, String> getParametersForServer(boolean forceSendIDs, boolean needAppConfig) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (appName == null) {
			Log.tagW("AppInstanceInfo", "AppInstanceInfo not initialized before trying to add parameters. Not adding any parameters for server.");
		} else {
			// Example: userID is known, forceSendIDs is false and needAppConfig is true, so
			// deviceUID is sent instead of userID.
			boolean sendIDs = userID != -1 && (forceSendIDs || !needAppConfig);

			if (sendIDs) {
				parameters.put("userID", Long.toString(userID));
			} else {
				parameters.put("deviceUID", ConcreteApplication.getConcreteApplication().getUserID());
			}

			if (appInstanceID != -1 && (forceSendIDs || !needAppConfig)) {
				parameters.put("appInstanceID", Long.toString(appInstanceID));
			}

			// Device and build details go out when forced, when a config is requested, or while no
			// appInstanceID has been assigned yet.
			boolean sendOtherInfo = forceSendIDs || needAppConfig || appInstanceID == -1;
			if (sendOtherInfo) {
				parameters.put("build", build);
				parameters.put("store", store.getStoreName());
				parameters.put("version", ConcreteApplication.getConcreteApplication().getVersionName());

				parameters.put("deviceType", Build.DEVICE);
				parameters.put("osVersion", Build.VERSION.RELEASE);

				parameters.put("screenWidth", Integer.toString((int) Director.screenSize.width));
				parameters.put("screenHeight", Integer.toString((int) Director.screenSize.height));

				Size size = Director.getDisplaySize();
				parameters.put("deviceWidth", Integer.toString((int) size.width));
				parameters.put("deviceHeight", Integer.toString((int) size.height));
			}


			parameters.put("appID", appName);

			if (appConfigID != -1) {
				parameters.put("appConfigID", Integer.toString(appConfigID));
			}

			if (needAppConfig) {
				parameters.put("needAppConfig", "true");
			}

			if (testConfigMode) {
				parameters.put("test_config_mode", "true");
			}

			// Custom params are added last, so they replace any built-in key with the same name.
			if (customParams != null) {
				parameters.putAll(customParams);
			}
		}

		return parameters;
	}


	/**
	 * A null argument keeps the earlier value, but all three current IDs are written out on every
	 * call.
	 */
	public static void serverSuccess(Number newUserID, Number newAppInstanceID, Number newAppConfigID) {
		if (newUserID != null) {
			userID = newUserID.longValue();
		}

		if (newAppInstanceID != null) {
			appInstanceID = newAppInstanceID.longValue();
		}

		if (newAppConfigID != null) {
			appConfigID = newAppConfigID.intValue();
		}
		// Version 1 is the only version loadInfoFromFile accepts, and the write order long, long,
		// int must match its read order.
		OrderedStateSaver saver = new OrderedStateSaver(1, 24);
		saver.write(userID);
		saver.write(appInstanceID);
		saver.write(appConfigID);
		Store.writeData(saver.getData(), SAVED_INFO_FILE, Store.StoreLocationType.APPLICATION);
	}

	private static void loadInfoFromFile() {
		byte[] data = Store.readData(SAVED_INFO_FILE, Store.StoreLocationType.APPLICATION);
		if (data != null) {
			try {
				OrderedStateLoader loader = new OrderedStateLoader(data);
				// Data of any other version is skipped, and the IDs keep their -1 defaults.
				if (loader.getDataVersion() == 1) {
					userID = loader.readLong();
					appInstanceID = loader.readLong();
					appConfigID = loader.readInt();
				}
			} catch (StateSaverException e) {
				Log.tagE("AppInstanceInfo", "Unable to read info from file", e);
				userID = -1;
				appInstanceID = -1;
				appConfigID = -1;
			}
		}
	}

}
