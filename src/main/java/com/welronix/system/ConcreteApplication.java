package com.welronix.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.welronix.system.crashreport.CrashReporting;
import com.welronix.system.layout.Layout;
import com.welronix.system.notifications.LocalNotification;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.Store.StoreLocationType;
import com.welronix.ui.Director;
import com.welronix.ui.Font;
import com.welronix.ui.Image;
import com.welronix.ui.control.DialogView;
import com.welronix.ui.objects.Model;
import com.welronix.util.IterableList;
import com.welronix.util.IterableList.FastIterator;
import com.welronix.util.Log;
import com.welronix.util.Size;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Component that takes care of some common application needs in the Concrete model. Only one instance may exist; creating a second one
 * exits the process. A common way to use this is to sub-class this into a CustomApplication class, which will be used across the entire
 * game.
 * <p>
 * Most importantly, this runs registered listeners when the app "starts", "stops", "gains focus", etc.
 */
public class ConcreteApplication extends Activity {
	/**
	 * Set by the constructor on the first instance and never cleared, so a second construction
	 * always hits the duplicate-exit path.
	 */
	private static ConcreteApplication instance = null;

	/**
	 * Pause priorities are SparseArray keys, and SparseArray iterates in ascending key order, so
	 * lower values (HIGH = -20) run before DEFAULT and LOW.
	 */
	public final static int PAUSE_PRIORITY_HIGH = -20;
	public final static int PAUSE_PRIORITY_DEFAULT = 0;
	public final static int PAUSE_PRIORITY_LOW = 20;

	private IterableList<Runnable> shutdownListeners = new IterableList<Runnable>(Runnable.class);
	private IterableList<Runnable> resumeListeners = new IterableList<Runnable>(Runnable.class);
	private SparseArray<IterableList<Runnable>> pauseListeners = new SparseArray<IterableList<Runnable>>();
	/**
	 * Non-null only while onPause() is iterating; runBeforePause() checks it to avoid adding a key
	 * to the array being walked.
	 */
	private SparseArray<IterableList<Runnable>> iteratingPauseListeners = null;// see runBeforePause()
	private IterableList<Runnable> stopListeners = new IterableList<Runnable>(Runnable.class);
	private IterableList<Runnable> startListeners = new IterableList<Runnable>(Runnable.class);
	private IterableList<Runnable> focusGainedListeners = new IterableList<Runnable>(Runnable.class);
	private IterableList<Runnable> focusLostListeners = new IterableList<Runnable>(Runnable.class);
	private IterableList<Runnable> memoryWarningListeners = new IterableList<Runnable>(Runnable.class);
	private IterableList<ActivityResultListener> activityResultListeners = new IterableList<ActivityResultListener>(
			ActivityResultListener.class);
	private IterableList<SaveInstanceStateListener> saveInstanceStateListeners = new IterableList<SaveInstanceStateListener>(
			SaveInstanceStateListener.class);
	/**
	 * One permit, so begin/endUpdatingState() calls from any threads serialize with the pause,
	 * resume and activity-result notifications.
	 */
	Semaphore updateSemaphore = new Semaphore(1);
	/**
	 * -1 means not yet parsed; getBuildNumberInt() caches the parsed value here.
	 */
	private int buildNumber = -1;
	private int lastBuildNumber;
	private int firstBuildNumber;

	private StringFetcher strings;

	protected ConcreteApplication() {
		if (instance != null) {
			// Exits the whole process rather than letting two instances share the static listener
			// state.
			exitBecauseOfDuplicateApplication();
		} else {
			CrashReporting.setMainActivity(this);
			instance = this;
		}
	}

	private void exitBecauseOfDuplicateApplication() {
		finish();
		// Called directly because finish() alone would not run the teardown before System.exit(0)
		// kills the process.
		super.onDestroy();
		System.exit(0);
	}

	public EnumSet<GLAPIVersion> getSupportedGLVersion() {
		return EnumSet.of(GLAPIVersion.OpenGLES10, GLAPIVersion.OpenGLES20);
	}

	static {
		Log.tagI("ConcreteApplication", "ConcreteApplication static init running");
		// JNI libraries go here
		System.loadLibrary("csjpeg");
		System.loadLibrary("csleft");	
		// csleft9 is only loaded on API level 9 and later.
		if (Build.VERSION.SDK_INT >= 9)
			System.loadLibrary("csleft9");
	}

	/**
	 * Override this to initialize any of the static variables your app needs.
	 * <p>
	 * {@link #initAllStatics()} maintains links to all the objects that need static initialization in the code correctly, so use that method
	 * instead of this one to make sure that all the objects you need have had a chance to initialize themselves statically.
	 */
	protected void initStatics() {
	}

	/**
	 * Calls {@link #initStatics()}, and each of the static initializations needed for some the framework code.
	 */
	protected void initAllStatics() {
		Font.initStatics();
		StringFetcher.initStatics();
		Image.initStatics();
		Model.initStatics();
		InstallSourceBroadcastReceiver.initStatics();

		LocalNotification.setMainContext(this);

		// Runs after the framework statics so subclass code can rely on them being initialized.
		initStatics();
	}

	/**
	 * Returns the instance of the current application.
	 * 
	 * @return The application.
	 */
	public static ConcreteApplication getConcreteApplication() {
		return instance;
	}

	/**
	 * Holds the list's lock for the whole run, so a listener that registers on the same list from
	 * another thread waits until iteration ends; safeEnumerate() lets removal during the run
	 * proceed.
	 */
	private void runListeners(IterableList<Runnable> list) {
		synchronized (list) {
			FastIterator<Runnable> iterator = list.safeEnumerate();
			Runnable[] runnables = iterator.get();
			for (Runnable runnable : runnables) {
				runnable.run();
			}
			iterator.finishIteration();
		}
	}

	private void onShutdown() {
		runListeners(shutdownListeners);
	}

	@Override
	protected void onStart() {
		runListeners(startListeners);
		super.onStart();
	}

	@Override
	protected void onStop() {
		runListeners(stopListeners);
		super.onStop();
	}

	@Override
	protected void onPause() {
		beginUpdatingState();

		synchronized (pauseListeners) {
			// Publishing the array lets runBeforePause() detect the iteration and swap in a copy
			// instead of changing the structure being walked.
			iteratingPauseListeners = pauseListeners;
			// Size is read once; a priority added by a listener during this loop goes into
			// pauseListeners, not the array being walked, so it is not run in this pause.
			int size = iteratingPauseListeners.size();
			for (int i = 0; i < size; i++) {
				// runListeners() also locks the inner list; pauseListeners stays locked
				// throughout, so runBeforePause() from another thread blocks until all priorities
				// have run.
				runListeners(iteratingPauseListeners.valueAt(i));
			}
			iteratingPauseListeners = null;
		}

		endUpdatingState();

		super.onPause();
	}

	@Override
	protected void onResume() {
		beginUpdatingState();
		runListeners(resumeListeners);
		endUpdatingState();

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		beginUpdatingState();
		FastIterator<ActivityResultListener> iterator = activityResultListeners.safeEnumerate();
		ActivityResultListener[] listeners = iterator.get();
		for (ActivityResultListener listener : listeners) {
			listener.receivedActivityResult(requestCode, resultCode, data);
		}
		iterator.finishIteration();
		endUpdatingState();

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		runListeners(hasFocus ? focusGainedListeners : focusLostListeners);
	}

	@Override
	public void onLowMemory() {
		runListeners(memoryWarningListeners);
		super.onLowMemory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Preferences prefs = Preferences.getSharedPreferences();

		// Reads 0 when the key has never been written, which is treated below as a first launch.
		lastBuildNumber = prefs.getInt("CSApplicationLastBuildNumber");
		// Stored before the first-launch check so the next launch sees this build as the last one.
		prefs.set("CSApplicationLastBuildNumber", getBuildNumberInt());

		if (lastBuildNumber == 0) {
			firstBuildNumber = getBuildNumberInt();
			prefs.set("CSApplicationFirstBuildNumber", firstBuildNumber);
		} else {
			firstBuildNumber = prefs.getInt("CSApplicationFirstBuildNumber");
		}
	}

	@Override
	protected final void onDestroy() {
		// Final so a subclass cannot skip the shutdown listeners; the process exits right after,
		// so nothing runs once this returns.
		onShutdown();

		super.onDestroy();
		System.exit(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		synchronized (saveInstanceStateListeners) {
			FastIterator<SaveInstanceStateListener> iterator = saveInstanceStateListeners.safeEnumerate();
			SaveInstanceStateListener[] listeners = iterator.get();
			for (SaveInstanceStateListener listener : listeners) {
				listener.onSaveInstanceState(outState);
			}
			iterator.finishIteration();
		}

	}

	public void runBeforeShutdown(Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		synchronized (shutdownListeners) {
			shutdownListeners.add(runnable);
		}
	}

	public void runBeforeStart(Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		synchronized (startListeners) {
			startListeners.add(runnable);
		}
	}

	public void runBeforeStop(Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		synchronized (stopListeners) {
			stopListeners.add(runnable);
		}
	}

	public void runBeforePause(Runnable runnable) {
		runBeforePause(runnable, PAUSE_PRIORITY_DEFAULT);
	}

	public void runBeforePause(Runnable runnable, int priority) {
		if (runnable == null)
			throw new NullPointerException();
		synchronized (pauseListeners) {
			IterableList<Runnable> pauseList = pauseListeners.get(priority);
			// Only a new priority changes the SparseArray's keys; adding to an existing list is
			// handled by IterableList's own safe enumeration.
			if (pauseList == null) { // clone if we're currently iterating
				if (iteratingPauseListeners != null) {
					int size = pauseListeners.size();
					// Copies the entry set into iteratingPauseListeners so the pause loop has a
					// snapshot, then the put below changes only pauseListeners.
					iteratingPauseListeners = new SparseArray<IterableList<Runnable>>(size);
					for (int j = 0; j < size; j++) {
						iteratingPauseListeners.put(pauseListeners.keyAt(j), pauseListeners.valueAt(j));
					}
				}
				pauseList = new IterableList<Runnable>(Runnable.class);
				pauseListeners.put(priority, pauseList);
			}
			pauseList.add(runnable);
		}
	}

	public void runBeforeResume(Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		synchronized (resumeListeners) {
			resumeListeners.add(runnable);
		}
	}

	public void runBeforeFocusGained(Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		synchronized (focusGainedListeners) {
			focusGainedListeners.add(runnable);
		}
	}

	public void runBeforeFocusLost(Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		synchronized (focusLostListeners) {
			focusLostListeners.add(runnable);
		}
	}

	public void runOnActivityResult(ActivityResultListener listener) {
		if (listener == null)
			throw new NullPointerException();
		synchronized (activityResultListeners) {
			activityResultListeners.add(listener);
		}
	}

	public void runOnSaveInstanceState(SaveInstanceStateListener listener) {
		if (listener == null)
			throw new NullPointerException();
		synchronized (saveInstanceStateListeners) {
			saveInstanceStateListeners.add(listener);
		}
	}

	public void runOnMemoryWarning(Runnable runnable) {
		if (runnable == null)
			throw new NullPointerException();
		synchronized (memoryWarningListeners) {
			memoryWarningListeners.add(runnable);
		}
	}

	public void terminate() {
		finish();
	}

	/**
	 * Removes the runnable from every Runnable-based list, including all pause priorities;
	 * removing one that was never added has no effect.
	 */
	public void removeRunnableListener(Runnable listener) {
		synchronized (shutdownListeners) {
			shutdownListeners.remove(listener);
		}
		synchronized (startListeners) {
			startListeners.remove(listener);
		}
		synchronized (stopListeners) {
			stopListeners.remove(listener);
		}
		synchronized (resumeListeners) {
			resumeListeners.remove(listener);
		}
		synchronized (focusGainedListeners) {
			focusGainedListeners.remove(listener);
		}
		synchronized (focusLostListeners) {
			focusLostListeners.remove(listener);
		}
		synchronized (memoryWarningListeners) {
			memoryWarningListeners.remove(listener);
		}
		synchronized (pauseListeners) {
			int size = pauseListeners.size();
			for (int j = 0; j < size; j++) {
				IterableList<Runnable> runnables = pauseListeners.valueAt(j);
				runnables.remove(listener);
			}
		}
	}

	/**
	 * A listener implementing several interfaces is removed from each matching list.
	 */
	public void removeListener(Object listener) {
		if (listener instanceof Runnable) {
			removeRunnableListener((Runnable) listener);
		}
		if (listener instanceof ActivityResultListener) {
			synchronized (activityResultListeners) {
				activityResultListeners.remove(listener);
			}
		}
		if (listener instanceof SaveInstanceStateListener) {
			synchronized (saveInstanceStateListeners) {
				saveInstanceStateListeners.remove(listener);
			}
		}
	}

	/**
	 * Acquires the update semaphore. The lifecycle callbacks (onPause(), onResume(), onActivityResult()) hold it while notifying their
	 * listeners. Every call must be paired with {@link #endUpdatingState()}.
	 */
	public void beginUpdatingState() {
		try {
			updateSemaphore.acquire();
		} catch (InterruptedException ex) {
			// Wrapped unchecked so callers need not handle interruption; the permit is not taken,
			// so endUpdatingState() must not be called after this throws.
			throw new RuntimeException("Thread interrupted while waiting to enter the update state", ex);
		}
	}

	public void endUpdatingState() {
		updateSemaphore.release();
	}

	/**
	 * @return The package name of this object's class.
	 */
	public String getPackage() {
		return getClass().getPackage().getName();
	}

	/**
	 * Get an identifier for this device. The Android ID is used unless it is missing or the known duplicated value; then the device ID,
	 * the Wi-Fi MAC address or a random UUID is used instead. The device ID and UUID are cached in preferences.
	 * 
	 * @return A user identifier for this device.
	 */
	public String getUserID() {
		String deviceID = Settings.Secure.getString(ConcreteApplication.getConcreteApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// Null or the shared value falls back to a per-install ID cached under "devid".
		if ((deviceID == null) || (deviceID.equals("9774d56d682e549c"))) {
			/* 9774d56d682e549c is a known duplicated value */
			SharedPreferences prefs = null;
			try {
				prefs = getSharedPreferences("devid", 0);
				deviceID = prefs.getString("devid", null);
			} catch (Exception e) {
				Log.e("Error checking cached id for buggy device.", e);
				deviceID = null;
			}
			if (deviceID == null) {
				try {
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					deviceID = tm.getDeviceId();
				} catch (Exception e) {
					// fall through to the next source
				}
				if (deviceID == null) {
					try {
						WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						WifiInfo info = manager.getConnectionInfo();
						// Returns the MAC bare, without the "androidID:" prefix, and without
						// caching it; a null MAC is returned as null.
						return info.getMacAddress();
					} catch (Exception e) {
						// fall through to the next source
					}
				}
				if (deviceID == null) {
					deviceID = UUID.randomUUID().toString();
				}

				// prefs is null only if opening the preference file threw, in which case the new
				// ID is not remembered.
				if (prefs != null) {
					// cache the value so the same ID is returned next time
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("devid", deviceID);
					editor.commit();
				}
			}
		}

		// Prefix applies to the Android ID, the telephony ID and the UUID alike.
		return "androidID:" + deviceID;
	}

	/**
	 * @return True if the app can handle URLs gracefully (ie: there is a web browser installed or prefer-able). Even if this method
	 *         returns true, there is no guarantee that certain URLs will work; it is up to the caller to use reasonable URLs.
	 */
	public boolean canViewURLs() {
		List<ResolveInfo> result = getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game-studio.example/")), PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity can handle a generic http VIEW intent.
		return result.size() > 0;
	}

	/**
	 * Goes to a URL in a browser
	 * 
	 * @param url
	 *            The URL to go to. Note that this does not check to see if the URL makes sense, or if it is a valid URL. If the URL
	 *            cannot be opened, an alert is shown instead.
	 */
	public void gotoURL(final String url) {
		if (url != null) {
			try {
				Uri thisUri = Uri.parse(url);
				if (thisUri != null) {
					// Runs on the calling thread; only the failure alert is posted to the UI
					// thread.
					startActivity(new Intent("android.intent.action.VIEW", thisUri));
				}
			} catch (Exception e) {
				Log.e("gotoURL(%s) failed", e, url);

				Director.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(ConcreteApplication.this).setTitle("Sorry, web content cannot be viewed.")
								.setPositiveButton("OK", null).show();
					}
				}, 0f);
			}
		}
	}

	/**
	 * Selects the layout size for the screen using the default layout. Override this to use a different selection.
	 * 
	 * @param activeScreenSize
	 *            Receives the selected layout size
	 * @param displayScreenSize
	 *            The display size of the screen
	 * @param originalLayoutScale
	 *            Receives the original layout scale
	 * @return The result of the default layout's selection.
	 */
	public boolean getLayoutSize(Size activeScreenSize, Size displayScreenSize, Size originalLayoutScale) {
		return Layout.getDefaultLayout().selectLayoutForScreenSize(activeScreenSize, displayScreenSize, originalLayoutScale);
	}

	/**
	 * @return Name of the layout
	 */
	public String getLayoutName() {
		return "layout";
	}

	/**
	 * Get the version name of the application for display purposes.
	 * 
	 * @return The version name
	 */
	public String getVersionName() {
		String versionName = null;
		ComponentName comp;

		try {
			comp = new ComponentName(getApplicationContext(), getClass());
			versionName = getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			/* ignore */
		}

		return versionName;
	}

	/**
	 * @return false
	 */
	public static boolean isDebugBuild() {
		return false;
	}

	/**
	 * Gets the number between the first '(' and the first ')' of the "buildversion" build setting.
	 * 
	 * @return The build number, 0 if it cannot be parsed, or -1 if the build version has no such number.
	 */
	public int getBuildNumberInt() {
		if (buildNumber < 0) {
			// Default "(0)" parses to 0, so a missing setting reads as build 0. For "1.2 (345)" it
			// gives 345.
			String fullBuild = Layout.getBuild().getString("buildversion", "(0)");
			int startParenthesis = fullBuild.indexOf('(');
			int endParenthesis = fullBuild.indexOf(')');
			// Without a '(' and a later ')', buildNumber stays -1 and parsing is
			// retried on every call.
			if (startParenthesis >= 0 && endParenthesis > startParenthesis) {
				try {
					buildNumber = Integer.parseInt(fullBuild.substring(startParenthesis + 1, endParenthesis));
				} catch (Exception e) {
					buildNumber = 0;
				}
			}
		}
		return buildNumber;
	}

	public int getLastBuildNumber() {
		return lastBuildNumber;
	}

	public int getFirstBuildNumber() {
		return firstBuildNumber;
	}

	public StringFetcher getStrings() {
		return strings;
	}

	public void setStrings(StringFetcher strings) {
		this.strings = strings;
	}

	public static interface SaveInstanceStateListener {
		public void onSaveInstanceState(Bundle b);
	}

	public static interface BackPressedInterruptionListener {
		/**
		 * Return whether or not the Back Pressed action should be interrupted.
		 * 
		 * @return Whether or not the Back Pressed action should be interrupted.
		 */
		public boolean shouldInterruptOnBackPressed();
	}

	public static enum GLAPIVersion {
		OpenGLES10, OpenGLES20
	}

	public static enum ResetLevel {
		CACHES, // Delete all caches
		CACHES_AND_SETTINGS, // All caches plus shared defaults file
		ALL_DATA, // Application, documents and cache data
	}

	public static void resetApplicationData(final ResetLevel level) {
		Log.i("Resetting application data. Level:%s", level.toString());

		switch (level) {
		case ALL_DATA:
			// Delete all data
			Log.i("Deleting documents directory");
			Store.deleteAll(EnumSet.of(StoreLocationType.APPLICATION, StoreLocationType.DOCUMENTS, StoreLocationType.CACHE));
			break;
		case CACHES_AND_SETTINGS:
			// Reset the shared defaults file
			Log.i("Resetting settings to defaults");
			Preferences.deleteSharedPreferences();
		// CACHES_AND_SETTINGS falls through so its caches are also cleared.
		case CACHES:
			// Delete our cache
			Store.deleteAll(EnumSet.of(StoreLocationType.CACHE));
			break;
		}
	}

	private IterableList<BackPressedInterruptionListener> backInterruptionListeners = new IterableList<BackPressedInterruptionListener>(
			BackPressedInterruptionListener.class);

	public void addBackInterrupter(BackPressedInterruptionListener listener) {
		backInterruptionListeners.add(listener);
	}

	public void removeBackInterrupter(BackPressedInterruptionListener listener) {
		backInterruptionListeners.remove(listener);
	}

	@Override
	public void onBackPressed() {
		boolean interrupt = false;

		FastIterator<BackPressedInterruptionListener> iterator = backInterruptionListeners.safeEnumerate();
		BackPressedInterruptionListener[] targets = iterator.get();
		for (BackPressedInterruptionListener target : targets) {
			// Short-circuits: once one listener interrupts, later listeners are not asked.
			interrupt = interrupt || target.shouldInterruptOnBackPressed();
		}
		iterator.finishIteration();

		if (!interrupt)
			super.onBackPressed();
	}

	private DialogView warningAboutLowStorage;
	private Runnable checkStorageSpaceRunnable;

	/**
	 * Check storage space and handle as a failure if we are below 512 KB of available space
	 * 
	 * @return True if less than 512 KB of space is available
	 */
	public boolean checkStorageSpace() {
		return checkStorageSpace(512);
	}

	/**
	 * Checks to see if there is enough storage space to perform save operations.
	 * 
	 * If return is true then an alert with {'CSApplicationWarnLowSpace'} will be shown until sufficient space becomes available.
	 * 
	 * @param minimumAmountOfStorageInKilobytes
	 *            The minimum amount of storage in kilobytes need to be available
	 * @return True if less than this much storage is available
	 */
	public boolean checkStorageSpace(int minimumAmountOfStorageInKilobytes) {
		return checkStorageSpace(minimumAmountOfStorageInKilobytes, new Runnable() {
			@Override
			public void run() {
				if (warningAboutLowStorage == null) {
					warningAboutLowStorage = DialogView.createDialog(DialogView.DialogType.OK, strings.getString("CSApplicationWarnLowSpace"));
					// showModal() blocks until the dialog closes, so the field is set only while
					// it is showing and reset afterwards; this keeps at most one warning at a
					// time.
					// It waits on a background thread: onPause and the dismiss below need the frame thread.
					Director.runOnBackgroundThread(new Runnable() {
						@Override
						public void run() {
							warningAboutLowStorage.showModal();
							warningAboutLowStorage = null;
						}
					});
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (warningAboutLowStorage != null) {
					warningAboutLowStorage.dismiss();
				}
			}
		});
	}

	public boolean checkStorageSpace(final int minimumAmountOfStorageInKilobytes, final Runnable runOnInsufficientSpace,
			final Runnable runOnSufficientSpace) {
		// Only the first call registers the resume re-check; later calls with other thresholds or
		// runnables do not replace it.
		if (checkStorageSpaceRunnable == null) {
			// check again each time the app resumes
			checkStorageSpaceRunnable = new Runnable() {
				@Override
				public void run() {
					checkStorageSpace(minimumAmountOfStorageInKilobytes, runOnInsufficientSpace, runOnSufficientSpace);
				}
			};

			runBeforeResume(checkStorageSpaceRunnable);
		}

		File root = Environment.getDataDirectory();
		StatFs s = new StatFs(root.getPath());

		long blockSize = s.getBlockSize();
		long available = s.getAvailableBlocks();
		// Multiplied as longs, so large volumes do not overflow.
		long usableSpace = available * blockSize;

		// The right side is int arithmetic; for 512 KB it is 524288 bytes.
		boolean notEnoughSpace = usableSpace < minimumAmountOfStorageInKilobytes * 1024;
		if (notEnoughSpace) {
			if (runOnInsufficientSpace != null)
				Director.runOnMainThread(runOnInsufficientSpace);
		} else {
			// The sufficient-space runnable only runs while a warning is being shown, to dismiss
			// it.
			if (warningAboutLowStorage != null && runOnSufficientSpace != null)
				Director.runOnMainThread(runOnSufficientSpace);
		}
		return notEnoughSpace;
	}
}
