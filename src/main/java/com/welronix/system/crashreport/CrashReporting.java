/*
 * Builds crash, signal and error reports as Dictionary objects, stores them as property-list files
 * and uploads them as URL-encoded form posts. Uncaught exceptions and native signals each build a
 * report and go through reportCrash, which parks it in currentReport; saveReport then writes it
 * with the dialog settings to a crash note file and the CrashReporter activity is started.
 * loadReport reads that note back into the static fields, and doSubmitReport adds app and device
 * details, saves the report under the crash folder and hands it to submitSavedCrashReport.
 * setMainActivity must be called first, because the folder, the crash note and the device ID are
 * all reached through mainActivity.
 */
package com.welronix.system.crashreport;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.concrete.ConcreteAnalytics;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CrashReporting {
	public static final String USER_EMAIL_KEY = "email";
	public static final String USER_NAME_KEY = "realname";
	public static final String USER_DESCRIPTION_KEY = "UserDescription";

	private static final String CSCrashReportingExceptionKey = "Exception";
	private static final String CSCrashReportingCrashTimeKey = "CrashTime";
	private static final String CSCrashReportingStackTraceKey = "StackTrace";
	private static final String CSCrashReportingNativeStackTraceKey = "NativeStackTrace";
	private static final String CSCrashReportingSignalKey = "Signal";
	private static final String CSCrashReportingLogMessagesKey = "Logs";
	private static final String CSCrashReportingReportIDKey = "ReportID";

	private static final String CSCrashReportingCrashedBeforeSubmitKey = "CrashedBeforeSubmit";

	private static final String CSCrashReportingOSVersionKey = "OSVersion";
	/**
	 * Despite the name, this key carries the device type built as manufacturer/device/model.
	 */
	private static final String CSCrashReportingDeviceTypeKey = "handheld";
	private static final String CSCrashReportingDeviceUIDKey = "DeviceUID";
	private static final String CSCrashReportingSessionIDKey = "Session";

	private static final String CSCrashReportingApplicationNameKey = "application";

	private static final String CSCrashReportingVersionKey = "Version";

	private static final String CSCrashReportingReportVersionKey = "ReportVersion";

	// Maximum number of characters of logcat output kept in a report.
	private static final int MAX_LOG_LENGTH = 16 * 1024;

	/**
	 * Caps getTraceArray at the frames of the throwable plus four causes; a fifth cause gets only
	 * its "Caused by" line.
	 */
	private static final int MAX_CAUSE_REFERENCE = 5;

	/**
	 * Package-visible flags and texts that loadReport fills from the crash note for the reporter
	 * screen.
	 */
	static boolean continueAfterReport;
	static boolean notCrash;
	static String customPrompt;
	static String customDetailHint;
	static String customTitle;
	static boolean hideClearData;
	static StringFetcher stringFetcher;
	/**
	 * Set only by loadReport; until then the report subject shows "null" for the build.
	 */
	private static String appBuildNumber;
	
	/**
	 * Every file path and the device ID lookup dereference this, so it must be set before any
	 * report is saved or submitted.
	 */
	private static Activity mainActivity;
	/**
	 * Read back by loadReport; saveReport writes the session ID taken from ConcreteAnalytics.
	 */
	private static int latestSessionID;

	/**
	 * The handler is set as the default and also on the main thread itself, because a thread's own
	 * handler wins over the default one.
	 */
	public static void installHandlers() {
		final Thread mainThread = Looper.getMainLooper().getThread();
		final Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler(){
			public void uncaughtException(Thread thread, final Throwable ex) {
				crashDueToUncaughtException(thread, ex);
			}};
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		mainThread.setUncaughtExceptionHandler(exceptionHandler);

		installSignalHandler();
	}

	// Installs the native signal handler, which reports through logCrashDueToSignal.
	private static native void installSignalHandler();

	// Collect the logcat lines that mention "CS", "cs", "welronix" or the given process ID.
	// A null processToQuery uses the current process ID.
	public static String collectLogMessages(final String processToQuery) {
		String pid = processToQuery;
		if (pid == null) {
			pid = String.valueOf(android.os.Process.myPid());
		}
		final String pidString = pid;
		return runLogcat(new LogcatFilter() {
			public boolean filter(String line) {
				// These are substring tests, so "cs" also matches a word such as "Metrics", and
				// PID 123 also matches a line containing 1234.
				if (line.contains("CS") || line.contains("cs") || line.contains("welronix") || line.contains(pidString)) {
					return true;
				}
				return false;
			}

		});
	}

	/**
	 * Called once per logcat line in order, so an implementation may keep state across lines.
	 */
	private interface LogcatFilter {
		public boolean filter(String line);
	}


	private static final String crashDumpBeginLine = "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***"; //Marks the beginning of the crashdump.

	/* This method tries to extract the native stack trace from logcat.
	 * It looks for the first line containing the crash dump marker "*** *** *** ...", which appears above
	 * the stack trace of a crash dump, and takes the PID written as "(<PID>)" at the end of that line.
	 * From then on, every line containing that PID is kept.
	 */
	public static String collectNativeStackTrace() 
	{
		return runLogcat(new LogcatFilter() {
			// Stays null until the marker line is seen, so every line before the marker is
			// dropped.
			String crashDumperPIDString;
			
			public boolean filter( String line )
			{
				if (crashDumperPIDString == null && line.contains(crashDumpBeginLine)) 
				{
					// For a marker line ending in "(1234)" this yields "1234"; without a
					// well-ordered pair of parentheses the PID stays null and later marker lines
					// are tried.
					int pidStart = line.lastIndexOf("(");
					int pidEnd = line.lastIndexOf(")");
					if (pidStart < pidEnd
							&& pidStart >= 0)
					{
						crashDumperPIDString = line.substring(pidStart + 1, pidEnd);
					}
				}
				
				if ((crashDumperPIDString != null) && line.contains(crashDumperPIDString)) {
					return true;
				}
				return false;
			}
		});
	}  
	

	/**
	 * Dumps the existing logcat buffer with timestamps and exits, keeping the filtered lines;
	 * returns null if logcat can't be run or read.
	 */
	private static String runLogcat(LogcatFilter filter) {
		try {
			java.lang.Process process = Runtime.getRuntime().exec("logcat -d -v time");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log=new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (filter.filter(line)) {
					log.append(line);
					log.append("\n");
					// Trims only past three times the limit to avoid copying on every line: at
					// 50000 chars the last 16384 chars are copied to the front and the length cut
					// to 16384.
					if (log.length() > 3 * MAX_LOG_LENGTH) {
						log.replace(0,  MAX_LOG_LENGTH, log.substring(log.length() - MAX_LOG_LENGTH, log.length()));
						log.setLength(MAX_LOG_LENGTH);
					}
				}
			}
			// The final trim keeps at most MAX_LOG_LENGTH chars from the end, so the result may
			// start in the middle of a line.
			if (log.length() > MAX_LOG_LENGTH) {
				log.replace(0,  MAX_LOG_LENGTH, log.substring(log.length() - MAX_LOG_LENGTH, log.length()));
				log.setLength(MAX_LOG_LENGTH);
			}
			return log.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String generateUID() {
		return UUID.randomUUID().toString();
	}


	/**
	 * addStackDump true marks a crash or error report; false marks an assertion, which
	 * Asserts.permitReport may refuse. uploadCompletion runs when the report is refused, when
	 * saving fails, or after the upload attempt ends.
	 */
	public static void doSubmitReport(final Dictionary dictionary, final boolean addStackDump, final Runnable uploadCompletion) {
		String appName = "Unknown";
		String versionName = "Unknown";
		try {
			// Any NameNotFoundException leaves both the name and the version as "Unknown".
			ComponentName comp = new ComponentName(mainActivity.getApplicationContext(), CrashReporting.class);
			PackageInfo pinfo = mainActivity.getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			versionName = pinfo.versionName;
			appName = pinfo.packageName; 
		} catch (PackageManager.NameNotFoundException e) {
		}

		// A native trace already in the report is kept; assertions never collect one.
		if (dictionary.get(CSCrashReportingNativeStackTraceKey) == null && addStackDump) {
			dictionary.put(CSCrashReportingNativeStackTraceKey, collectNativeStackTrace());
		}
		dictionary.put(CSCrashReportingApplicationNameKey, appName);
		dictionary.put(CSCrashReportingVersionKey, versionName);
		dictionary.put(CSCrashReportingReportVersionKey, "1");
		String deviceID = Build.MANUFACTURER + "/" + Build.DEVICE + "/" + Build.MODEL;
		dictionary.put(CSCrashReportingDeviceTypeKey, deviceID);
		dictionary.put(CSCrashReportingOSVersionKey, Build.VERSION.RELEASE + " (SDK Level " + Build.VERSION.SDK_INT + ")");
		// With addStackDump false the subject starts "Assertion Failure", with notCrash set
		// "Error", otherwise "Crash", followed by package name, build number and device string.
		dictionary.put("subject", (!addStackDump ? "Assertion Failure" : ( notCrash ? "Error" : "Crash"))  + 
				" Report for " + appName + " (" + appBuildNumber + ", " + deviceID + ")");
		dictionary.put(CSCrashReportingSessionIDKey, String.valueOf(latestSessionID));
		// If ANDROID_ID can't be read, the DeviceUID key is left out.
		try {
			String uid = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			dictionary.put(CSCrashReportingDeviceUIDKey, "androidID:"+uid);
		} catch (Exception e) {
		}
		
		// Only assertion reports are gated; a refused one runs the completion and is neither saved
		// nor sent.
		if (addStackDump) {
		} else {
			if (!Asserts.permitReport(dictionary)) {
				if (uploadCompletion != null) {
					uploadCompletion.run();
				}
				return;
			}
		}
		if (addStackDump) {
			Asserts.augmentReport(dictionary);
		}

		// Crash and error paths have already set an ID, so the file name matches the ID inside the
		// report, and saving the same ID again overwrites the file.
		String reportID = (String)dictionary.get(CSCrashReportingReportIDKey);
		if (reportID == null) {
			reportID = generateUID();
			dictionary.put(CSCrashReportingReportIDKey, reportID);
		}

		// Use file i/o to save this.
		File store = getCrashReportFolder();
		// The result of mkdirs is not checked; a missing folder surfaces as the write failure
		// handled below.
		store.mkdirs();
		final File storeFile = new File(store, reportID);

		boolean saved = false;		
		try {
			BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(storeFile));
			PropertyListWriter.writeObjectToStream(dictionary, stream);
			stream.close();
			// Reached only when both writing and closing succeed.
			saved = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (!saved) {
			Log.w("failed to save crash report: %s",storeFile.getPath());
			if (uploadCompletion != null) {
				uploadCompletion.run();
			}
		} else {
			// The same runnable serves for success and failure, so the caller goes on either way;
			// the file is deleted only after a 2xx reply.
			submitSavedCrashReport(storeFile, uploadCompletion, uploadCompletion);
		}

	}

	public static void setShouldReportCrashes(boolean shouldUpload) {
	}

	public static void setDeveloperName(String name) {
	}


	/**
	 * Builds the Java trace, time, "Class: message" text, filtered logcat and a fresh ID, then
	 * ends the process through reportCrash with doExit true.
	 */
	public static void crashDueToUncaughtException(Thread thread, final Throwable exception) {
		if (thread == null) {
			thread = Thread.currentThread();
		}
		Dictionary dict = new Dictionary();
		dict.put(CSCrashReportingStackTraceKey, getTraceArray(exception));
		dict.put(CSCrashReportingCrashTimeKey, new Date());
		// getCanonicalName returns null for anonymous and local classes, which then reads as
		// "null: message".
		dict.put(CSCrashReportingExceptionKey, exception.getClass().getCanonicalName() + ": " + exception.getMessage());
		dict.put(CSCrashReportingLogMessagesKey, collectLogMessages(null));
		dict.put(CSCrashReportingReportIDKey, generateUID());
		Log.tagE("Crash Reporting", "Uncaught Exception in thread %s",
				exception,
				(thread == null)? "[Unspecified]" : thread.getName());

		reportCrash(dict, true);
	}



	/**
	 * Each frame becomes "Class.method (File.java:42)", and each cause is introduced by a "Caused
	 * by: Class: message" line.
	 */
	private static List<String> getTraceArray(Throwable t) {
		List<String> result = new ArrayList<String>();
		int count = 0;
		Throwable error = t;
		do {
			StackTraceElement[] trace = error.getStackTrace();
			for (StackTraceElement elem: trace) {
				result.add(elem.getClassName() + "." + elem.getMethodName() + " (" + elem.getFileName()+":"+elem.getLineNumber() + ")");
			}
			error = error.getCause();
			count++;
			// Stops a cause chain that loops back to the first throwable; other loops end at
			// MAX_CAUSE_REFERENCE.
			if ((error != null) && (error != t)) {
				result.add("Caused by: "+ error.getClass().getCanonicalName() + ": " + error.getMessage());
			}
		} while (error != t && (error != null) && count < MAX_CAUSE_REFERENCE);
		return result;
	}

	private static final void logCrashDueToSignal(final int sigNum) {
		Dictionary dict = new Dictionary();
		// Create an Exception so that we can get the current stack trace.
		dict.put(CSCrashReportingStackTraceKey, getTraceArray(new RuntimeException()));
		dict.put(CSCrashReportingCrashTimeKey, new Date());
		String signalName;
		// Any number not listed here is reported as "unknown".
		switch (sigNum) {
		case 4:
			signalName = "SIGILL";
			break;
		case 6:
			signalName = "SIGABRT";
			break;
		case 10:
			signalName = "SIGBUS";
			break;
		case 11:
			signalName = "SIGSEGV";
			break;
		default:
			signalName = "unknown";
		}
		dict.put(CSCrashReportingSignalKey, signalName);
		dict.put(CSCrashReportingReportIDKey, generateUID());
		dict.put(CSCrashReportingLogMessagesKey, collectLogMessages(String.valueOf(android.os.Process.myPid())));
		// Unlike the exception path, this does not exit the process.
		reportCrash(dict, false);
	}

	/**
	 * The report waiting for saveReport; getCurrentReport clears it, and loadReport sets it from
	 * the crash note.
	 */
	private static Dictionary currentReport;

	private static void reportCrash(Dictionary dict, final boolean doExit) {
		// This must be set before startCrashReporter, because saveReport consumes it;
		// continueAfterReport is reset so saveReport turns it on only for a pending ErrorReport.
		currentReport = dict;
		continueAfterReport = false;

		startCrashReporter();
		// Hope the app dialog has started SOMEHOW. Finish off this one.
		if( doExit)
		{
			// Exit comes only after the reporter intent has been sent.
			ConcreteApplication.getConcreteApplication().finish();
			System.exit(0); 
		}
	}

	/**
	 * Sends every saved file one after another; the next upload starts only after the previous one
	 * succeeds.
	 */
	public static void reportCrashes() {
		File folder = getCrashReportFolder();
		if (folder.exists() && folder.isDirectory()) {
			File[] reportFiles = folder.listFiles();
			submitReport(reportFiles, 0);
		}	
	}

	private static void startCrashReporter() {
		// Save the pending report so the crash reporter activity can
		// ask the user whether to submit it.
		saveReport();
		final ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		Intent intent = new Intent(app.getApplicationContext(), CrashReporter.class);
		app.startActivity(intent);
	}

	private static void submitReport(final File[] reportFiles, final int indexToSubmit) {
		if ((reportFiles != null) && (indexToSubmit < reportFiles.length)) {
			// The success callback runs on the upload thread and starts the next file; with three
			// files, success on index 0 submits index 1.
			submitSavedCrashReport(reportFiles[indexToSubmit], new Runnable() {
				public void run() {
					submitReport(reportFiles, indexToSubmit + 1);
				}},
				new Runnable() {
					// A failure only logs and ends the chain, so the remaining files wait for a
					// later reportCrashes call.
					public void run() {
						Log.w("failed submitting report %d of %d",indexToSubmit, reportFiles.length);
					}});

		}
	}

	/**
	 * Parses the saved file, builds the whole form body on the calling thread, then posts it on a
	 * new thread; the file is deleted on a 2xx reply or when it can't be loaded.
	 */
	private static void submitSavedCrashReport(final File storeFile, final Runnable successBlock, final Runnable errorBlock) {
		InputStream fileReader = null;
		try {
			fileReader = new BufferedInputStream(new FileInputStream(storeFile));
			PropertyList dict = new PropertyList(fileReader);

			final Dictionary dictionary = (Dictionary)dict.getRootObject();
			final StringBuilder mutableString = new StringBuilder();

			// Keys and values are URI-encoded, list items each end in "\n", and null becomes
			// "(null)"; "Version" with "1.2 beta" gives "Version=1.2%20beta&", and the body keeps
			// a trailing "&".
			for (String key : dictionary.keySet()) {
				String encodedKey = Uri.encode(key);

				//for every key-value pair, encode the key and value, and append them as a URL param
				Object value = dictionary.get(key);
				String stringValue;
				if (value instanceof List) {
					StringBuilder builder = new StringBuilder();
					for (Object o : (List)value) {
						builder.append(o.toString());
						builder.append("\n");
					}
					stringValue = builder.toString();
				} else {
					stringValue = value != null ? value.toString() : "(null)";
				}
				stringValue = Uri.encode(stringValue);
				mutableString.append(encodedKey).append("=").append(stringValue).append("&");
			}

			// Reports without a message are marked as crashes.
			if (dictionary.get("message") == null) {
				mutableString.append("message=").append("crash").append("&");
			}

			// buildflags.crashReportURL points the upload at another server (a test server).
			final URL reportURL = new URL(Layout.getBuild().getDictionary("buildflags").getString("crashReportURL",
					"https://errors.crashreports.example/submitreport.php"));
			// The network I/O runs on its own thread, off the calling thread.
			final Thread t = new Thread("CrashSubmitter") {
				public void run() {

					OutputStream ostream = null;
					int statusCode = -1;
					try {
						URLConnection connection = reportURL.openConnection();
						if (connection instanceof HttpURLConnection) {
							HttpURLConnection httpConnection = (HttpURLConnection)connection;
							// Enabling output makes HttpURLConnection send the body as a POST.
							connection.setDoOutput(true);
							ostream = connection.getOutputStream();
							ostream.write(mutableString.toString().getBytes());
							ostream.close();
							statusCode = httpConnection.getResponseCode();
							// Any 2xx code counts, for example 204 / 100 == 2; a non-HTTP
							// connection or any other code falls through with statusCode -1 or the
							// code received.
							if (statusCode / 100 == 2) {
								Log.i("Submitted crash report %s",dictionary.get(CSCrashReportingReportIDKey));
								storeFile.delete();
								if (successBlock != null) {
									successBlock.run();
								}
								return;
							}
						}
					} catch (IOException e) {
						if (ostream != null) {
							try {
								ostream.close();
							} catch (IOException ee) {
							}
							ostream = null;
						}
					}
					Log.w("Failed to submit crash report: statusCode=%d",statusCode);
					if (errorBlock != null) {
						errorBlock.run();
					}
				}
			};
			t.start();
		} 
		catch (Exception e) {
			Log.w("Couldn't load log: %s",storeFile.toString());
			// Load failed; forget about it.
			storeFile.delete();
			e.printStackTrace();
			if (errorBlock != null) {
				errorBlock.run();
			}
		}
		finally {
			// The input can be closed here in every path because the body is already built before
			// the thread starts.
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (Exception ee) {
				}
			}
		}
	}

	private static File getCrashReportFolder() {
		File store = mainActivity.getFilesDir();
		return new File(store, "CSCrashReporting");
	}

	/**
	 * Hands the pending report over once and clears it, so it can't be saved twice.
	 */
	static Dictionary getCurrentReport() {
		Dictionary result = currentReport;
		currentReport = null;
		return result;
	}

	public static void setMainActivity(Activity activity) {
		mainActivity = activity;
	}
	private static final String PLIST_CRASH_NOTE_STORE_NAME = "crashnote.plist";	
	/**
	 * Set by doErrorReport and consumed by saveReport, which copies its dialog text into the crash
	 * note.
	 */
	private static ErrorReport currentErrorReport;

	private static File getCrashnoteFile() {
		return new File(mainActivity.getCacheDir(), "crashnote");
	}

	/**
	 * Writes the keys that loadReport reads back, so names added or renamed here must match there.
	 */
	private static void saveReport() {
		OutputStream stream = null;
		Dictionary dict = new Dictionary();
		// A pending ErrorReport forces true, since that path doesn't exit the process.
		dict.putBoolean("continueAfterReport", continueAfterReport || (currentErrorReport != null));
		dict.putDictionary("currentReport", getCurrentReport());
		Dictionary build = Layout.getBuild();
		// Falls back to "unknown" when there is no build dictionary.
		dict.putString("buildNumber", (build == null) ? "unknown" : build.getString("buildversion"));
		try {
			StringFetcher fetcher = ConcreteApplication.getConcreteApplication().getStrings();
			if (fetcher != null) {
				dict.putObject("stringFetcher", PLStateSaver.encodedDataWithRootObject(fetcher));
			}
		} catch (StateSaverException e1) {
			e1.printStackTrace();
		}
		if (currentErrorReport != null) {
			if (!currentErrorReport.getClearDataOptionVisible()) {
				dict.putBoolean("hideClearData", true);
			}
			dict.put("customPrompt", currentErrorReport.getMessage());
			dict.put("customDetailHint", currentErrorReport.getDetailHint());
			dict.put("customTitle", currentErrorReport.getTitle());
			dict.put("notCrash", true);
			// Cleared so that a later crash note doesn't carry this error's custom text.
			currentErrorReport = null;
		}
		dict.put("latestSessionID", ConcreteAnalytics.getLatestSessionID());
		dict.put("assertionFailuresSinceLaunch", Asserts.assertionFailuresSinceLaunch);
		File storeFile = getCrashnoteFile();

		try {
			try {
				// On an IOException the note may be missing or partial, and loadReport then hits
				// its own IOException.
				stream = new BufferedOutputStream(new FileOutputStream(storeFile));
				PropertyListWriter.writeObjectToStream(dict, stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
				stream = null;
			}
		}
	}

	/**
	 * isAssertion true uploads at once with no dialog, through the permit check; false shows the
	 * reporter with this report's text and keeps the app running.
	 */
	static void doErrorReport(ErrorReport report, boolean isAssertion) {
		Dictionary dict = new Dictionary();
		// Must be set before reportCrash, because saveReport reads it; the assertion path clears
		// it below.
		currentErrorReport = report;
		Throwable error = report.getThrowable();
		if (error != null) {
			dict.put(CSCrashReportingStackTraceKey, getTraceArray(error));
			dict.put(CSCrashReportingExceptionKey, error.getClass().getCanonicalName() + ": " + error.getMessage());
		}
		dict.put(CSCrashReportingCrashTimeKey, new Date());
		if (report.getCollectLogMessages()) {
			if (isAssertion) {
				// The four bytes "...\n" come first, so a size above 4 means copyLogFile wrote
				// something; otherwise no CSLogs key is added.
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				output.write('.');
				output.write('.');
				output.write('.');
				output.write('\n');

				Log.copyLogFile(output);
				if (output.size() > 4) {
					dict.putString("CSLogs", new String(output.toByteArray()));
				}
			} else {
				dict.put(CSCrashReportingLogMessagesKey, collectLogMessages(null));
			}
		}
		dict.put(CSCrashReportingReportIDKey, generateUID());
		Dictionary extraData = report.getExtraData();
		if (extraData != null) {
			// Extra data is applied after the standard keys.
			dict.putAll(extraData);
		}
		if (isAssertion) {
			currentErrorReport = null;
			doSubmitReport(dict, false, null);
		} else {
			reportCrash(dict, false);
		}
	}

	/**
	 * Restores the crash note into the static fields; on an IOException the fields keep their
	 * earlier values.
	 */
	static void loadReport() {
		try {
			File storeFile = getCrashnoteFile();
			PropertyList plist = new PropertyList(new FileInputStream(storeFile));
			Dictionary dictionary = (Dictionary)plist.getRootObject();
			continueAfterReport = dictionary.getBoolean("continueAfterReport");
			appBuildNumber = dictionary.getString("buildNumber");
			currentReport = dictionary.getDictionary("currentReport");
			if(currentReport==null){
				//report not actually loaded -- device out of space?
				currentReport = Dictionary.dictionaryWithObjectsAndKeys("Report not loaded. Device out of space?", "error");
			}
			customPrompt = dictionary.getString("customPrompt");
			customDetailHint = dictionary.getString("customDetailHint");
			customTitle = dictionary.getString("customTitle");
			hideClearData = dictionary.getBoolean("hideClearData");
			notCrash = dictionary.getBoolean("notCrash");
			latestSessionID = dictionary.getInt("latestSessionID");
			Asserts.assertionFailuresSinceLaunch = dictionary.getInt("assertionFailuresSinceLaunch");
			try {
				byte[] stringData = dictionary.getData("stringFetcher");
				if (stringData != null) {
					// A decode failure leaves stringFetcher as it was.
					stringFetcher = (StringFetcher)PLStateLoader.decodeObjectWithData(stringData);
				}
			} catch (StateSaverException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
