/*
 * Keeps a remote app configuration, tracks whether the user has rated the current app version, and
 * routes rate and feedback actions. Setup runs through initialize, which seeds the on-disk cache
 * from a bundled resource when no usable cache exists. It then subscribes to server-communication
 * notifications so that each delivered config payload is decoded and published as the live config,
 * with the raw bytes kept in the cache directory. Until a payload arrives, getCachedConfig lazily
 * reads that cache, but only if it was written by the current build number. All of this state is
 * static, and the cache paths lock on Sauron.class.
 */
package com.welronix.sauron;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.ResourceLoader;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.CompoundAnalytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.BatchServerCommunicator;
import com.welronix.system.analytics.concrete.ConcreteAnalytics;
import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.EncryptionUtil;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class Sauron
{
	/**
	 * True only when the version name saved under LAST_RATED_VERSION_KEY equals the running
	 * version name; checkRated and setRatedThisVersion keep it in step with preferences.
	 */
	private static boolean rated;
	private static String encryptionKey;
	private static LogLevel logLevel = LogLevel.SILENT;
	private static Runnable rateAppRunnable;
	private static Runnable feedbackRunnable;
	private static boolean overrideFeedback;

	private static Object notificationListenerObject;
	private static Object partialSuccessListenerObject;
	private static Dictionary sauronConfig;
	private static Dictionary appConfig;

	/**
	 * Config read lazily from the cache file; it is reset to null when a downloaded config
	 * replaces it, and getCachedConfig returns sauronConfig ahead of it whenever that is set.
	 */
	private static Dictionary cachedConfig;
	
	/**
	 * Preference holding the build number that wrote the cache file; the file is read only when
	 * this matches the running build.
	 */
	private static final String CACHED_CONFIG_VERSION_KEY = "cachedConfigVersion";
	
	public static final String CONFIGURATION_LOADED_NOTIFICATION = "SauronConfigurationLoadedNotification";
	public static final String RATED_CHANGED_NOTIFICATION = "SauronRatedChangedNotification";

	private static final String LAST_RATED_VERSION_KEY = "lastRatedVersion";

	private static final String PREFERENCES_STORE = "Sauron";

	/**
	 * The key must be stored before setDefaultFiles runs, because setDefaultFiles calls
	 * getCachedConfig, which decrypts with encryptionKey.
	 */
	public static void initialize(String encryptionKey, String defaultCacheID)
	{
		checkRated();
		Sauron.encryptionKey = encryptionKey;
		// Turns off persistent HTTP connections for URL connections made in this process.
		System.setProperty("http.keepAlive", "false");
		VersionChecker.doInitialize();

		// If there isn't a cached config, then copy the default one to cache.
		if (defaultCacheID != null)
		{
			setDefaultFiles(defaultCacheID);
		}


		// Both observers hand the notification's user info to newConfigFilesNotification; the
		// returned observer tokens are kept in fields.
		notificationListenerObject = NotificationCenter.getDefaultCenter().addObserver(
				"ServerCommunicationSuccess", null, new NotificationCenter.NotificationRunnable()
				{
					public void run(Notification notification)
					{
						newConfigFilesNotification(notification.getUserInfo());
					}
				});

		partialSuccessListenerObject = NotificationCenter.getDefaultCenter().addObserver(
				"ServerCommunicationPartialSuccess", null, new NotificationCenter.NotificationRunnable()
				{
					public void run(Notification notification)
					{
						newConfigFilesNotification(notification.getUserInfo());
					}
				});

		// Observers only see later notifications, so success data the communicator already holds
		// is applied here directly.
		if (BatchServerCommunicator.getCachedSuccessData() != null)
			newConfigFilesNotification(BatchServerCommunicator.getCachedSuccessData());

		UserInfoHelper.startListeningForLocationChanges();
		
		// Location listening started above is stopped before the application stops.
		ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable(){
			public void run() {
				UserInfoHelper.stopListeningForLocationChanges();
			}});
	}

	private static void checkRated()
	{
		String version = Preferences.getPreferences(PREFERENCES_STORE).getString(LAST_RATED_VERSION_KEY);
		if (version == null)
			rated = false;
		else
			rated = version.equals(ConcreteApplication.getConcreteApplication().getVersionName());
	}

	private static StringFetcher stringFetcher;

	public static void setStringFetcher(StringFetcher fetcher)
	{
		stringFetcher = fetcher;
	}

	public static StringFetcher getStringFetcher()
	{
		return stringFetcher;
	}

	public static Dictionary getConfig()
	{
		return sauronConfig;
	}

	/**
	 * Once loading has been tried, a null result is cached only as a null field, so every call
	 * re-checks the build number and may retry the file.
	 */
	public static Dictionary getCachedConfig()
	{
		synchronized (Sauron.class)
		{
			if (sauronConfig != null)
				return sauronConfig;
			if (cachedConfig == null)
			{
				// First, load the latest cached config
				if (Preferences.getPreferences(PREFERENCES_STORE).getInt(CACHED_CONFIG_VERSION_KEY) == ConcreteApplication.getConcreteApplication().getBuildNumberInt())
				{
					if (encryptionKey != null)
					{
						// One-element array used as an out parameter: the byte count read from the
						// file lands in slot 0 and is passed on as the decrypt length.
						int[] plainTextDataLength = new int[1];
						try
						{
							GZIPInputStream data = EncryptionUtil.decryptThenDecompressData(IOUtils.streamToByteArray(new FileInputStream(getCacheConfigFile()),
																													  plainTextDataLength), plainTextDataLength[0],
																							encryptionKey);
							if (data != null)
								cachedConfig = (Dictionary)new PropertyList(data, false).getRootObject();
						}
						catch (FileNotFoundException e)
						{
							// A missing file returns null at once, skipping the plain-dictionary
							// fallback below.
							Log.tagI(PREFERENCES_STORE, "No cached Sauron config");
							return null;
						}
						catch (IOException e)
						{
							Log.tagE(PREFERENCES_STORE, "Bad/unreadable cached Sauron config", e);
							return null;
						}
					}
					// Reached with no key or when decryption yields null; the same file is then
					// parsed as an unencrypted dictionary.
					if (cachedConfig == null)
						cachedConfig = FileUtils.createDictionaryWithContentsOfFile(getCacheConfigFile());
				}
				// appConfig is refreshed from the "app" entry only when a cached config was found.
				if (cachedConfig != null)
					appConfig = cachedConfig.getDictionary("app", false);
			}
			return cachedConfig;
		}
	}

	/**
	 * The resource holds a version byte, an int length and that many config bytes, then a byte and
	 * an int header, then records of int size, int index and data. For example, a record with size
	 * 120 and index 3 writes 120 bytes to SauronAdSet3 in the cache directory. The loop ends when
	 * readInt throws at end of stream.
	 */
	private static void setDefaultFiles(String resourceKey)
	{
		synchronized (Sauron.class)
		{
			// An existing cache from this build wins, so bundled defaults never overwrite it.
			if (getCachedConfig() != null)
				return;
			try
			{
				String filename = Layout.getUniversalFileMap().getString(resourceKey);
				DataInputStream input = new DataInputStream(ResourceLoader.getInstance().loadLocalResource(filename));
				int version = input.readByte();
				byte[] data = new byte[input.readInt()];
				input.read(data);
				// The config bytes are written unchanged, and the current build number is recorded
				// with them.
				cacheConfigData(data);

				version = input.readByte(); // First read a byte
				int filesize = input.readInt(); // then read an int

				// Create output streams and write plists
				while (true)
				{
					try
					{
						filesize = input.readInt(); // For the file size
						int index = input.readInt(); // For the plist number
						data = new byte[filesize];
						input.read(data);
						FileUtils.write(getCachePlistFile(index), data, 0, data.length);
					}
					catch (IOException e)
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				Log.tagE(PREFERENCES_STORE, "Unable to copy default files", e);
			}
		}
	}

	/**
	 * Recording the build number with the file makes a later build ignore this cache until it
	 * writes its own.
	 */
	private static void cacheConfigData(byte[] data)
	{
		Preferences.getPreferences(PREFERENCES_STORE).set(CACHED_CONFIG_VERSION_KEY, ConcreteApplication.getConcreteApplication().getBuildNumberInt());
		FileUtils.write(getCacheConfigFile(), data, 0, data.length);
	}

	/**
	 * Decryption and decompression are tried first, and raw plist parsing is the fallback. On
	 * success the config becomes live, a loaded notification is posted on the UI thread, and the
	 * raw bytes go to the cache. The analytics event below is logged whether or not parsing
	 * succeeded.
	 */
	private static void newConfigFilesNotification(Map<String, ?> userInfo)
	{
		if (userInfo.get("appConfig") != null)
		{
			Dictionary newConfig = null;
			byte[] sauronBytes = (byte[])userInfo.get("appConfig");
			if (sauronBytes != null)
			{
				if (encryptionKey != null)
				{
					GZIPInputStream data = EncryptionUtil.decryptThenDecompressData(sauronBytes, sauronBytes.length, encryptionKey);
					if (data != null)
					{
						try
						{
							newConfig = (Dictionary)new PropertyList(data, false).getRootObject();
						}
						catch (IOException e)
						{ }
					}
				}
				if (newConfig == null)
				{
					try
					{
						newConfig = (Dictionary)new PropertyList(sauronBytes, sauronBytes.length, false).getRootObject();
					}
					catch (IOException e)
					{
						Log.tagE(PREFERENCES_STORE, "Exception caught while loading raw Sauron configuration", e);
					}
				}
			}
			if (newConfig == null)
			{
				Log.tagW(PREFERENCES_STORE, "Unable to load Sauron config from data supplied");
			}
			else
			{
				sauronConfig = newConfig;
				appConfig = sauronConfig.getDictionary("app", false);
				
				ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
					public void run()
					{
						NotificationCenter.getDefaultCenter().postNotification(CONFIGURATION_LOADED_NOTIFICATION, null);
					}});
					
				// Caching the bytes as received keeps the file in the form that getCachedConfig
				// decodes.
				cacheConfigData(sauronBytes);
				synchronized (Sauron.class)
				{
					// Cleared under the same lock getCachedConfig uses, so a stale disk copy is
					// not returned later.
					cachedConfig = null;
				}
			}
			// Compound analytics logs only to third parties, ConcreteAnalytics is skipped, and any
			// other analytics logs the event normally.
			if (AppInstanceInfo.getAppConfigID() > 0)
			{
				Analytics analytics = Analytics.getAnalytics();
				if (analytics instanceof CompoundAnalytics)
					((CompoundAnalytics)analytics).logEventOnlyToThirdPartyAnalytics("App Config Downloaded", String.valueOf(AppInstanceInfo.getAppConfigID()), "App Config ID");
				else if ((analytics instanceof ConcreteAnalytics) == false)
					Analytics.logEvent("App Config Downloaded", String.valueOf(AppInstanceInfo.getAppConfigID()), "App Config ID");
			}
		}
	}

	public static Dictionary getAppConfig()
	{
		return appConfig;
	}

	public static boolean hasRatedThisVersion()
	{
		return rated;
	}

	public static void setRateAppAction(Runnable runnable)
	{
		rateAppRunnable = runnable;
	}

	/**
	 * A registered runnable takes precedence and the URL is then ignored; false is returned only
	 * when there is no runnable and url is null.
	 */
	public static boolean gotoRateApp(String url)
	{
		if (rateAppRunnable != null)
		{
			rateAppRunnable.run();
		}
		else
		{
			if (url == null)
				return false;
			ConcreteApplication.getConcreteApplication().gotoURL(url);
		}
		return true;
	}

	public static void setRatedThisVersion(boolean haveRated)
	{
		// An unchanged value returns early, so no preference write or notification happens.
		if (rated == haveRated)
			return;

		rated = haveRated;
		if (rated)
		{
			String version = ConcreteApplication.getConcreteApplication().getVersionName();
			Preferences.getPreferences(PREFERENCES_STORE).set(LAST_RATED_VERSION_KEY, version);
		}
		else
			Preferences.getPreferences(PREFERENCES_STORE).remove(LAST_RATED_VERSION_KEY);
		Preferences.getPreferences(PREFERENCES_STORE).savePreferences();
		NotificationCenter.getDefaultCenter().postNotification(RATED_CHANGED_NOTIFICATION, null);
	}

	public static void setFeedbackAction(Runnable runnable)
	{
		feedbackRunnable = runnable;
	}
	
	/**
	 * The one-argument overload leaves overrideFeedback as it was.
	 */
	public static void setFeedbackAction(Runnable runnable, boolean override)
	{
		feedbackRunnable = runnable;
		overrideFeedback = override;
	}

	public static boolean openUserFeedback(boolean override)
	{
		boolean retVal = false;
		// A call passing override proceeds only if the action was registered with override
		// enabled; otherwise it returns false without acting.
		if (override && !overrideFeedback)
			return retVal;
		if (feedbackRunnable != null)
		{
			feedbackRunnable.run();
			retVal = true;
		}
		else if (AppInstanceInfo.getAppName() != null)
		{
			ConcreteApplication.getConcreteApplication().gotoURL("http://www.vendor.example/redir/" + AppInstanceInfo.getAppName() + "_android_feedback.html");
			retVal = true;
		}
		return retVal;
	}

	public static void setLogLevel(LogLevel level)
	{
		logLevel = level;
	}
	
	public static void setLoadSampleAds(boolean loadSampleAds)
	{
		
	}
	
	public static boolean shouldLoadSampleAds()
	{
		return false;
	}

	public static void logV(String msg)
	{
		// Logs only when the level is VERBOSE, since SILENT has the lower ordinal.
		if (logLevel.ordinal() >= LogLevel.VERBOSE.ordinal())
			android.util.Log.v("CSLog", "Sauron: " + msg);
	}

	private static File getCacheConfigFile()
	{
		File cacheDir = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
		return new File(cacheDir, "SauronConfig");
	}

	private static File getCachePlistFile(int index)
	{
		File cacheDir = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
		// Per-index files written by setDefaultFiles from the bundled resource.
		return new File(cacheDir, "SauronAdSet" + index);
	}

	public enum LogLevel
	{
		SILENT, VERBOSE
	}

	public static boolean isMainThread()
	{
		// A thread with no looper gets null from myLooper, so this returns false there.
		return (android.os.Looper.myLooper() == android.os.Looper.getMainLooper());
	}
}
