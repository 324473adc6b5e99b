/*
 * Records analytics actions (session start, pause and end, named events, variable changes and user
 * app-instance values) and submits them in batches to a server. Tracking calls add actions to an
 * in-memory concurrent queue. sendDataToServer appends that queue to a saved-actions file and
 * posts up to 500 saved actions per request. While a request is in flight, new actions go to a
 * separate queue file, which is merged into the saved file before the next request. Server
 * notifications clear the in-flight flag, cut the submitted bytes off the saved file, advance the
 * persisted batch ID and reschedule a Timer with backoff.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.Store;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ConcreteAnalytics extends Analytics {
	/* ****** Constants ******* */

	// files larger than this many bytes will not be appended to (throwing out
	// that event data)
	private static final int MAXIMUM_FILE_SIZE = 2 * 1024 * 1024;
	/**
	 * Caps how many actions one request loads; later actions stay in the saved file, because a
	 * success trims only the bytes that were sent.
	 */
	private static final int MAXIMUM_ACTIONS_PER_SUBMISSION = 500;

	/**
	 * Holds actions waiting to be submitted: a 2-byte header, then serialized actions.
	 */
	private static final String SAVED_ANALYTICS_FILE = "concreteAnalytics.gz";
	/**
	 * Collects actions appended while a submission is in flight;
	 * atomicallyMoveQueuedActionsToSavedActions merges it into the saved file.
	 */
	private static final String QUEUED_ANALYTICS_FILE = "concreteAnalyticsQueue.gz";

	/**
	 * Stores the wall-clock milliseconds before which sendDataToServer starts no new server
	 * request; the server handlers rewrite it.
	 */
	private static final String RESUME_SUBMIT_ACTIONS_PREFERENCES_KEY = "ConcreteAnalyticsResumeSubmitActionsMillis";

	/**
	 * The batch ID and retry count are kept in shared preferences, so they carry on after the app
	 * restarts.
	 */
	private static final String CURRENT_BATCH_ID = "ConcreteAnalyticsCurrentBatchID";
	private static final String CURRENT_RETRIES = "ConcreteAnalyticsCurrentRetries";

	/**
	 * Seconds a session may stay paused and still be continued on resume; at this value or longer,
	 * resume starts a new session.
	 */
	public static float NEW_SESSION_DELAY = 30;

	/* ***** Instance Variables *****/

	private long sessionID;
	private long sessionStart;
	private long sessionPause;

	/**
	 * The byte length of the last request's header plus its actions, excluding the batch-info
	 * trailer; on success that many bytes are cut off the front of the saved file.
	 */
	private int lastSubmittedBytes;

	/**
	 * At most one timer is active; scheduleTimer and sendDataToServer cancel it before replacing
	 * it.
	 */
	private Timer timer;

	/**
	 * True from the start of a submission until one of the three server handlers clears it; it
	 * stops a second submission from starting.
	 */
	private boolean sendingData;
	private int batchID;
	/**
	 * Incremented each time a batch is built and sent in the batch-info trailer; reset only by a
	 * success that posted analytics data.
	 */
	private int submissionsSinceLastSuccess;
	/**
	 * Passed to the submitter; it stays true until the first full or partial success response.
	 */
	private boolean requestAppConfig;
	/**
	 * Makes sure "App Launched" is logged only for the first session of this instance.
	 */
	private boolean loggedAppLaunch;

	/**
	 * Tokens returned by addObserver for the three server-outcome observers.
	 */
	private Object failedNotification;
	private Object successNotification;
	private Object partialSuccessNotification;

	/**
	 * Base timer delay of 300 s. Quicker scheduling divides it by 4 (75 s). Slower scheduling
	 * multiplies it by 2 × slowerMultiplier (600 s up to 19200 s).
	 */
	private static float TIMER_DELAY_SECONDS = 300;

	private static float QUICKER_FACTOR = 4f;
	private static float SLOWER_FACTOR = 2f;
	/**
	 * Doubles after each 5xx or unreachable-server failure, up to 32; reset to 1 after successes
	 * and other reschedules.
	 */
	private int slowerMultiplier = 1;

	/**
	 * A concurrent queue, because tracking calls and the timer thread, which runs
	 * sendDataToServer, both use it.
	 */
	private ConcurrentLinkedQueue<AnalyticsAction> actionQueue;

	/* *********** Constructors **************** */

	public ConcreteAnalytics(final String productName, final String productVersion, AppInstanceInfo.StoreType store,
			Map<String, String> configurationValues) {
		// Must run before newSession below, which logs an event and may submit.
		AppInstanceInfo.initialize(productName, productVersion, store, configurationValues);
		requestAppConfig = true;

		this.actionQueue = new ConcurrentLinkedQueue<AnalyticsAction>();

		Preferences p = Preferences.getSharedPreferences();
		// Restores the batch counters saved by earlier runs.
		this.batchID = p.getInt(CURRENT_BATCH_ID);
		this.submissionsSinceLastSuccess = p.getInt(CURRENT_RETRIES);

		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			@Override
			public void run() {
				// Pauses only a running session, so a repeated pause callback can't move
				// sessionPause forward.
				if (getStateI() == State.Running) {
					pauseSession();
				}
			}
		});

		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			@Override
			public void run() {
				// For Stopped, sessionPause is 0, so resumeSession measures the whole elapsed
				// realtime. Once the device has been up for 30 s, that always starts a new
				// session.
				switch (getStateI()) {
				case Stopped:
				case Paused:
					resumeSession();
					break;
				case Running:
				default:
					// already running
				}
			}
		});

		// The three observers route server outcomes to the handlers, which clear sendingData and
		// reschedule.
		failedNotification = NotificationCenter.getDefaultCenter().addObserver("ServerCommunicationFailed",
				null, new NotificationCenter.NotificationRunnable() {
					@Override
					public void run(Notification notification) {
						handleServerCommunicationFailed(notification);
					}
				});
		successNotification = NotificationCenter.getDefaultCenter().addObserver("ServerCommunicationSuccess",
				null, new NotificationCenter.NotificationRunnable() {
					@Override
					public void run(Notification notification) {
						handleServerCommunicationSuccess(notification);
					}
				});
		partialSuccessNotification = NotificationCenter.getDefaultCenter().addObserver(
				"ServerCommunicationPartialSuccess", null, new NotificationCenter.NotificationRunnable() {
					@Override
					public void run(Notification notification) {
						handleServerCommunicationPartialSuccess(notification);
					}
				});

		// Runs last, so the queue, counters and observers exist before the first start action is
		// queued and sent.
		newSession();
	}

	public ConcreteAnalytics(String productName, String productVersion, AppInstanceInfo.StoreType store) {
		this(productName, productVersion, store, null);
	}

	/* ************ Tracking methods **************** */

	/**
	 * Create a new session, ending a paused one first. Creates session ID,
	 * queues a start session action, and records an event noting the launch of
	 * the app the first time a session is started.
	 */
	private void newSession() {
		// Only a paused session is ended here; endSession then uses the pause time as its end
		// point.
		if (sessionStart != 0 && sessionPause != 0) {
			endSession();
		}

		// Session ID = seconds since DEC_21_2012, divided by 20. For example, 1000 s after it
		// gives 50. If the clock reads earlier than that, the raw seconds / 20 is used instead.
		int time = (int) (System.currentTimeMillis() / 1000);
		sessionID = (time - DEC_21_2012) / 20;
		if (sessionID <= 0) {
			sessionID = time / 20;
		}
		lastSessionID = sessionID;
		// A nonzero sessionStart is what lets logEventI below accept the launch event.
		sessionStart = SystemClock.elapsedRealtime();

		// sending start session
		Log.tagI("ConcreteAnalytics", "Starting Session");
		actionQueue.add(new AnalyticsAction.StartSessionAction(sessionID));
		if (!loggedAppLaunch) {
			logEventI("App Launched");
			loggedAppLaunch = true;
		}
		sendDataToServer();
		newSessionStarted(this);
	}

	private void pauseSession() {

		// Record session pause event
		Log.tagI("ConcreteAnalytics", "Pausing Session");
		// A nonzero sessionPause makes getStateI report Paused; the queued value is the
		// elapsed-realtime difference since the session started.
		sessionPause = SystemClock.elapsedRealtime();
		long activeMinutes = sessionPause - sessionStart;
		actionQueue.add(new AnalyticsAction.PauseSessionAction(activeMinutes, sessionID));
		sendDataToServer();

	}

	private void resumeSession() {
		// resume session

		Log.tagI("ConcreteAnalytics", "Resuming Session");
		// For example, a 20 s pause is below the 30 s limit, so the same session continues and the
		// timer gets the full 300 s base delay.
		float secondsSinceLastEvent = (SystemClock.elapsedRealtime() - sessionPause) / 1000f;
		if (secondsSinceLastEvent >= NEW_SESSION_DELAY) {
			newSession();
		} else {
			scheduleTimer(true, true); // will send data after the normal delay
			slowerMultiplier = 1;
		}
		// Returns the continued session to Running; after newSession the value is already 0.
		sessionPause = 0;

	}

	/**
	 * Ends session. Resets the session timing and queues an end session action
	 * with the time the session was active.
	 */
	private void endSession() {
		// A running session is ended at the current time, a paused one at its pause time.
		long endSessionTime = sessionPause == 0 ? SystemClock.elapsedRealtime() : sessionPause;
		long activeMinutes = endSessionTime - sessionStart;
		// Zeroing both fields makes getStateI report Stopped.
		sessionStart = 0;
		sessionPause = 0;
		// sending end session
		actionQueue.add(new AnalyticsAction.EndSessionAction(activeMinutes, sessionID));

	}

	/* ************ Server submission methods ******************** */

	private void sendDataToServer() {
		boolean currentlySendingData = false;
		boolean serverChecked = false;

		// The class lock is shared with the file-merge and trim steps. A server request is due
		// only if nothing is in flight and the resume time has passed; if no request is due and
		// the queue is empty, the method returns.
		synchronized (ConcreteAnalytics.class) {
			currentlySendingData = sendingData;
			boolean shouldRequestServer = !currentlySendingData
					&& System.currentTimeMillis() >= getResumeSubmitActionsMillis();
			if (shouldRequestServer || !actionQueue.isEmpty()) {
				serverChecked = shouldRequestServer;
				// If a request is already in flight, the flag stays set, and this call only parks
				// queued actions in the queue file.
				if (!currentlySendingData)
					sendingData = true;
				// else fall through on sendingData==true meaning not ready
				// for timer reset, etc... wait for callback
			} else {
				// data array empty and no submission due - return
				return;
			}
		}

		// cancel timer if it exists
		if (timer != null) {
			// The timer is replaced later, either at the end of this method or by a server
			// handler.
			timer.cancel();
		}
		Queue<AnalyticsAction> savedAnalyticsActions;
		boolean reportDataToServer = serverChecked;

		if (serverChecked) {// if shouldRequestServer
			// Merges actions parked during the previous request before the saved file is read.
			atomicallyMoveQueuedActionsToSavedActions();
		}

		// Add actionQueue to saved analytics
		if (!currentlySendingData) {
			// With no request in flight, the saved file is the target. Otherwise the queue file is
			// written under the lock, so the append can't interleave with the merge.
			appendActionQueueToFile(SAVED_ANALYTICS_FILE);
		} else {
			synchronized (ConcreteAnalytics.class) {
				appendActionQueueToFile(QUEUED_ANALYTICS_FILE);
			}
		}

		// reading errors during first read attempt may lead to data loss

		if (reportDataToServer) {
			// Reads at most 500 actions; anything beyond stays in the file for later requests.
			savedAnalyticsActions = getSavedAnalyticsActions(MAXIMUM_ACTIONS_PER_SUBMISSION);
			// With an empty saved file no request is sent, and the quicker timer is scheduled
			// below.
			if (!savedAnalyticsActions.isEmpty()) {

				DataOutputStream dos;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				// The request body is a 2-byte short header, then the actions, then a
				// BatchInfoAction trailer carrying the session, batch and retry numbers.
				try {
					// write number of actions in batch to file
					dos.writeShort((short) savedAnalyticsActions.size() + 1);

					// write actions to file
					for (AnalyticsAction a : savedAnalyticsActions) {
						a.writeToStream(dos);
					}

					// remember number of bytes written, then append the
					// batch/retries info
					lastSubmittedBytes = baos.size();
					new AnalyticsAction.BatchInfoAction(sessionID, batchID, submissionsSinceLastSuccess)
							.writeToStream(dos);
					// Persisted before sending, so the attempt is counted even if no reply
					// arrives.
					submissionsSinceLastSuccess++;
					Preferences.getSharedPreferences().set(CURRENT_RETRIES, submissionsSinceLastSuccess);

					dos.close();
				} catch (IOException ioe) {
					Log.e("Error writing actions to stream for server submission", ioe);
					baos = null;
				}

				Log.tagI("ConcreteAnalytics", "Reporting to server.");
				if (baos != null) {
					// The outcome arrives through one of the three notifications registered in the
					// constructor.
					BatchServerCommunicator.submitAnalyticsToServer(baos.toByteArray(), requestAppConfig);
				} else {
					// Error writing data from saved analytics file
					sendingData = false;
				}
			} else {
				// attempting to submit data to server but there isn't any
				// data, just reset timer
				reportDataToServer = false;
			}
		} // else if not reporting data to server

		// If we haven't sent data to the server (originally, and no actions in
		// the array), and we're not trying to send more data, reset the
		// timer and return
		if (!currentlySendingData && !reportDataToServer) {
			// Frees the flag and schedules the quicker 75 s timer (300000 ms / 4).
			sendingData = false;
			scheduleTimer(false, true);
			slowerMultiplier = 1;
		}

	}

	private void appendActionQueueToFile(String actionQueueFileName) {

		// With an empty queue, no file is created or touched.
		if (actionQueue.isEmpty()) {
			return;
		}

		File f = Store.getFile(actionQueueFileName, Store.StoreLocationType.APPLICATION);
		long length = f.length();
		// Above 2 MiB, the in-memory actions are dropped and the file is kept as it is.
		boolean throwingOutNewData = length > MAXIMUM_FILE_SIZE;

		if (throwingOutNewData) {
			Log.w("Maximum file size exceeded (for %s). Dropping events.", actionQueueFileName);
			actionQueue.clear();
		} else {

			AnalyticsAction a;
			Iterator<AnalyticsAction> iter = actionQueue.iterator();
			boolean writingError = true;
			Store.StoreOutputStream sos = Store.openDataForAppending(actionQueueFileName,
					Store.StoreLocationType.APPLICATION, false);
			if (sos != null) {

				DataOutputStream dos = new DataOutputStream(sos);
				try {
					// A new file starts with a 2-byte placeholder, so every reader can skip the
					// first two bytes.
					if (length == 0) {
						dos.writeShort(0);
					}

					while (iter.hasNext()) {
						a = iter.next();
						a.writeToStream(dos);
						// Each action is removed only after it is written, so after an IOException
						// the unwritten ones stay in memory.
						iter.remove();
					}
					writingError = false;
				} catch (IOException ioe) {
					Log.e("Error appending actions to queue. %d remain unwritten", ioe, actionQueue.size());
				} finally {
					try {
						dos.close();
					} catch (IOException ignored) {
					}
				}

				// After a write error the whole file is emptied. The error event then goes into
				// the in-memory queue for the next append.
				if (writingError) {

					// throw out the file's data
					Store.writeData((byte[]) null, actionQueueFileName, Store.StoreLocationType.APPLICATION);

					logEventI("Analytics Error", "appendActionQueueToFile", "method");
				}

			}
		}

	}

	private void atomicallyMoveQueuedActionsToSavedActions() {
		// Holding the lock stops sendDataToServer from appending to the queue file while it is
		// copied.
		synchronized (ConcreteAnalytics.class) {
			// lock on non-synchronized appending to file
			File f = Store.getFile(SAVED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);
			long length = f.length();
			// The size limit is checked on the saved file; when it is exceeded, the queued actions
			// are discarded instead of merged.
			boolean throwingOutOldData = length > MAXIMUM_FILE_SIZE;
			if (throwingOutOldData) {
				Log.w("Maximum file size exceeded. Discarding queued actions.");
				// throw out queued data
				Store.writeData((byte[]) null, QUEUED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);
			} else {
				boolean writingError = false;
				if (length == 0) {
					// An empty saved file is replaced by renaming the queue file, so the queue
					// file's own header is kept.
					Store.getFile(QUEUED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION).renameTo(f);
				} else {
					InputStream in = Store.openDataForReading(QUEUED_ANALYTICS_FILE,
							Store.StoreLocationType.APPLICATION);
					if (in != null) {
						Store.StoreOutputStream out = Store.openDataForAppending(SAVED_ANALYTICS_FILE,
								Store.StoreLocationType.APPLICATION, false);
						try {

							if (out != null) {

								// the data is already compressed, just copy
								// (skipping the queue file's 2 byte header)
								in.skip(2);
								byte[] data = new byte[65520];
								boolean done = false;
								int dataRead;
								while (!done) {
									dataRead = in.read(data);
									done = dataRead < 0;
									if (!done)
										out.write(data, 0, dataRead);
								}
							} else {
								Log.w("Couldn't open saved analytics file for moving queued actions to it. Dropping actions.");
							}
						} catch (IOException e) {
							writingError = true;
							Log.e("Error reading/writing queue", e);
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException ignored) {
								}
							}
							if (out != null) {
								try {
									out.close();
								} catch (IOException ignored) {
								}
							}
						}
						// delete queued data
						Store.writeData((byte[]) null, QUEUED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);

						// A failed copy may leave a partial append, so the saved file is emptied
						// as well.
						if (writingError) {
							// throw out saved data
							Store.writeData((byte[]) null, SAVED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);
							logEventI("Analytics Error", "atomicallyMoveQueuedActionsToSavedActions", "method");
						}
					}
				}
			}
		}
	}

	private Queue<AnalyticsAction> getSavedAnalyticsActions(int maximumActions) {
		return loadAnalyticsActions(SAVED_ANALYTICS_FILE, maximumActions);
	}

	private Queue<AnalyticsAction> loadAnalyticsActions(String fileName, int maximumActions) {
		// Returns an empty queue when the file can't be opened.
		Queue<AnalyticsAction> currentAnalyticsActions = new LinkedList<AnalyticsAction>();
		InputStream in;
		in = Store.openDataForReading(fileName, Store.StoreLocationType.APPLICATION);
		if (in != null) {

			try {
				DataInputStream dis = new DataInputStream(in);
				dis.skip(2);
				// read actions until there are no more or maximumActions is
				// reached
				for (int actionIndex = 0; actionIndex < maximumActions; actionIndex++) {
					// A null result marks the end of the stored actions.
					AnalyticsAction loadedAction = AnalyticsAction.loadFromStream(dis);
					if (loadedAction != null) {
						currentAnalyticsActions.add(loadedAction);
					} else {
						break;
					}
				}
			} catch (Exception e) {
				// throw out all data
				Log.e("Error loading analytics actions. Discarding.", e);
				// On any read or parse error the file is emptied, an error event is queued, and
				// the actions read so far are returned.
				Store.writeData((byte[]) null, fileName, Store.StoreLocationType.APPLICATION);

				logEventI("Analytics Error", "loadAnalyticsActions", "method", fileName, "storeName");
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ignored) {
				}
			}
		}
		return currentAnalyticsActions;
	}

	private void handleServerCommunicationFailed(Notification notification) {
		Log.tagI("ConcreteAnalytics", "Server reporting failed.");

		if (getStateI() == State.Running) {
			String error = (String) notification.getUserInfo().get("error");
			// 5xx codes and unreachable-server errors back off. With multiplier 1 the delay is 600
			// s; the multiplier then becomes 2, so the next slow delay is 1200 s. Other errors
			// retry after 75 s.
			boolean increaseDelay = (error != null && (error.startsWith("Bad response code: 5") || error
					.equals("Unable to reach server.")));
			scheduleTimer(false, !increaseDelay);
			if (increaseDelay) {
				slowerMultiplier *= 2;
				if (slowerMultiplier > 32) {
					slowerMultiplier = 32;
				}
			}
		}
		// Zero sets the resume time to now, so the next timer run can request the server at once.
		setResumeSubmitActionsMillis(0);
		sendingData = false;
	}

	private void handleServerCommunicationSuccess(Notification notification) {
		Log.tagI("ConcreteAnalytics", "Server reporting successful.");
		requestAppConfig = false;

		Map<String, ?> userInfo = notification.getUserInfo();
		AppInstanceInfo.serverSuccess((Number) userInfo.get("userID"),
				(Number) userInfo.get("appInstanceID"),
				(Number) userInfo.get("appConfigID"));
		boolean itemSynced = true;
		// The saved file is trimmed and the batch advanced only when the reply includes
		// analyticsData.
		boolean postedEvents = userInfo.get("analyticsData") != null;
		if (postedEvents) {

			// Returns true when the saved file is now empty, which schedules the 300 s base delay.
			// If actions remain, for example 700 after a 500-action request, the 75 s delay is
			// used to drain the backlog.
			itemSynced = removeSavedActions(lastSubmittedBytes);

			// Persisted together with the reset retry count, so the next batch starts fresh after
			// a restart.
			batchID++;
			submissionsSinceLastSuccess = 0;
			Preferences p = Preferences.getSharedPreferences();
			p.set(CURRENT_BATCH_ID, batchID);
			p.set(CURRENT_RETRIES, submissionsSinceLastSuccess);

		}

		if (getStateI() == State.Running) {
			scheduleTimer(itemSynced, true);
			slowerMultiplier = 1;
		}

		setResumeSubmitActionsMillis(0);
		sendingData = false;
	}

	private void handleServerCommunicationPartialSuccess(Notification notification) {
		Log.tagI("ConcreteAnalytics", "Server reporting partial successful.");
		requestAppConfig = false;

		Map<String, ?> userInfo = notification.getUserInfo();
		AppInstanceInfo.serverSuccess((Number) userInfo.get("userID"),
				(Number) userInfo.get("appInstanceID"),
				(Number) userInfo.get("appConfigID"));

		if (getStateI() == State.Running) {
			// Partial success always schedules the 300 s base delay.
			scheduleTimer(true, true);
			slowerMultiplier = 1;
		}

		// The server can hold off new requests. For example, 120 blocks server requests for 120 s,
		// although actions are still appended to the files. The value must be an Integer.
		if (userInfo.get("delayed seconds") != null) {
			setResumeSubmitActionsMillis(((Integer) userInfo.get("delayed seconds")).intValue());
		}

		sendingData = false;
	}

	/**
	 * Removes the first numberOfBytes bytes of saved actions. Returns false if
	 * saved actions remain after trimming, true if none remain.
	 */
	private boolean removeSavedActions(int numberOfBytes) {
		boolean success = true;

		synchronized (ConcreteAnalytics.class) {
			File f = Store.getFile(SAVED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);
			// Trimming is done under the same lock as the file merge, so the two can't interleave.
			int fileLength = (int) f.length();
			// For example, with a 500-byte file and 500 submitted bytes, nothing remains, so the
			// file is emptied and true is returned.
			if (fileLength > numberOfBytes) {
				InputStream in = null;
				OutputStream out = null;

				try {
					in = Store.openDataForReading(SAVED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);
					// Skips the submitted prefix, which includes the file's old header.
					in.skip(numberOfBytes);

					// the data is already compressed, just copy
					byte[] data = new byte[65520];

					// the remainder is read in full before the file is reopened for writing
					ByteArrayOutputStream remainder = new ByteArrayOutputStream();
					boolean done = false;
					int dataRead;
					while (!done) {
						dataRead = in.read(data);
						done = dataRead < 0;
						if (!done)
							remainder.write(data, 0, dataRead);
					}
					// The new file starts with a fresh 2-byte placeholder header, then the unsent
					// bytes.
					out = Store.openDataForWriting(SAVED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);

					// first two bytes have number of children
					out.write(new byte[2]);
					out.write(remainder.toByteArray());
					// False signals that actions remain. On an exception it stays true, because
					// the file is emptied.
					success = false;
				} catch (Exception e) {
					// throw out all data
					Log.e("Error trimming analytics file", e);
					Store.writeData((byte[]) null, SAVED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);

					logEventI("Analytics Error", "removeSavedActions", "method");
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException ignored) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException ignored) {
						}
					}
				}

			} else { // if fileLength <= numberOfBytes
				// throw out all data
				Store.writeData((byte[]) null, SAVED_ANALYTICS_FILE, Store.StoreLocationType.APPLICATION);
			}
		}

		return success;
	}

	/**
	 * Each call cancels the current Timer and starts a new one that calls sendDataToServer once.
	 */
	private void scheduleTimer(boolean expeditedScheduling, boolean quicker) {
		if (timer != null) {
			timer.cancel();
		}
		// Expedited uses the 300000 ms base. Quicker gives 75000 ms. Slower gives 600000 ms ×
		// slowerMultiplier; for example, a multiplier of 4 gives 2400000 ms.
		long delay = (long) (TIMER_DELAY_SECONDS * 1000);
		if (!expeditedScheduling) {
			if (quicker)
				delay /= QUICKER_FACTOR;
			else
				delay *= SLOWER_FACTOR * slowerMultiplier;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendDataToServer();
			}
		}, delay);
	}

	/**
	 * Offset in seconds that newSession subtracts when building session IDs.
	 */
	private static int DEC_21_2012 = 1356069600;
	/**
	 * Static, so getLatestSessionID works without an instance.
	 */
	private static long lastSessionID;

	private static long getResumeSubmitActionsMillis() {
		// Compared with System.currentTimeMillis(); a value in the past allows a request.
		return Preferences.getSharedPreferences().getLong(RESUME_SUBMIT_ACTIONS_PREFERENCES_KEY);
	}

	private static void setResumeSubmitActionsMillis(int timeSeconds) {
		// Negative values are clamped to 0, which means requests may resume now.
		if (timeSeconds < 0) {
			timeSeconds = 0;
		}
		long resumeTimeMillis = System.currentTimeMillis() + (timeSeconds * 1000);
		Preferences.getSharedPreferences().set(RESUME_SUBMIT_ACTIONS_PREFERENCES_KEY, resumeTimeMillis);
		// Saved immediately, so the hold-off applies after the app restarts.
		Preferences.getSharedPreferences().savePreferences();
	}

	public static long getLatestSessionID() {
		return lastSessionID;
	}

	@Override
	public State getStateI() {
		// sessionStart 0 means Stopped; otherwise sessionPause 0 means Running, and anything else
		// means Paused.
		return sessionStart == 0 ? State.Stopped : (sessionPause == 0 ? State.Running : State.Paused);
	}

	@Override
	public void logEventI(String eventName, Map<String, String> eventValues) {
		// Only a Stopped session rejects actions; a Paused session still queues them under its
		// session ID.
		if (sessionStart == 0) {
			Log.tagW("ConcreteAnalytics", "Can't log event %s before session has started.", eventName);
		} else {
			actionQueue.add(new AnalyticsAction.EventAction(eventName, eventValues, sessionID));
		}
	}

	@Override
	public void setVariableI(String variableName, int value) {
		// Like logEventI, this is dropped with a warning only when no session has started.
		if (sessionStart == 0) {
			Log.tagW("ConcreteAnalytics", "Can't set variable %s before session has started.", variableName);
		} else {
			actionQueue.add(new AnalyticsAction.SetVaraibleAction(variableName, value, sessionID));
		}
	}

	@Override
	public void changeVariableI(String variableName, int amountToIncrementDecrement) {
		// The increment or decrement is queued as its own action under the current session ID.
		if (sessionStart == 0) {
			Log.tagW("ConcreteAnalytics", "Can't update variable %s before session has started.", variableName);
		} else {
			actionQueue.add(new AnalyticsAction.ChangeVaraibleAction(variableName, amountToIncrementDecrement, sessionID));
		}
	}

	@Override
	public void setUserAppInstanceValueI(String key, String value) {
		// Rejected only while Stopped; otherwise the value is queued for the next submission.
		if (sessionStart == 0) {
			Log.tagW("ConcreteAnalytics", "Can't set user app instance value %s before session has started.", key);
		} else {
			actionQueue.add(new AnalyticsAction.SetUserAppInstanceValueAction(key, value, sessionID));
		}
	}
}
