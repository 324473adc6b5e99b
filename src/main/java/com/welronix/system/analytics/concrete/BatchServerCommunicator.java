/*
 * Sends a batch of analytics bytes to a server as an HTTP POST on one background looper thread,
 * which is started on first use. It parses the binary reply into a map and reports the outcome
 * through the default NotificationCenter. submitAnalyticsToServer queues the work through
 * runOnBackgroundThread. doSubmitInBackground builds the request from AppInstanceInfo parameters,
 * calls handleServerResponse, and picks one of the three notify methods. Static state guarded by
 * backgroundThreadLock lets a shutdown hook keep the process alive until queued submissions have
 * run. Success and partial success both replace cachedSuccessData.
 */
package com.welronix.system.analytics.concrete;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.welronix.system.layout.Layout;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class BatchServerCommunicator {
    
    private static final String BASE_SERVER_URL = "https://marketing.analytics-host.example/";
    /**
     * Not final so the static initializer can replace it with the "devServer" build flag; its
     * starting value is passed to getString as the fallback.
     */
    private static String DEV_BASE_SERVER_URL = BASE_SERVER_URL;
    
    private static final boolean useDevServer;
    
    public static final String SERVER_COMMUNICATION_SUCCESS_NOTIFICATION = "ServerCommunicationSuccess";
    public static final String SERVER_COMMUNICATION_PARTIAL_SUCCESS_NOTIFICATION = "ServerCommunicationPartialSuccess";
    public static final String SERVER_COMMUNICATION_FAILED_NOTIFICATION = "ServerCommunicationFailed";
    
    public static final String INFO_KEY_USER_ID = "userID";
	public static final String INFO_KEY_APP_INSTANCE_ID = "appInstanceID";
	public static final String INFO_KEY_APP_CONFIG_ID = "appConfigID";
    public static final String INFO_KEY_APP_CONFIG = "appConfig";
    public static final String INFO_KEY_AD_SETS = "adSets";
	public static final String INFO_KEY_ERROR = "error";
	public static final String INFO_KEY_ANALYTICS_DATA = "analyticsData";
    public static final String INFO_KEY_PARTIAL_SUCCESS = "partialSuccess";
    /**
     * The key contains a space; readers of a partial-success map must use this constant rather
     * than retyping it.
     */
    public static final String INFO_KEY_DELAY_SECONDS = "delayed seconds";
	
    public static final String INFO_VALUE_BAD_RESPONSE = "Bad response code: ";
    public static final String INFO_VALUE_NO_ANALYTICS = "Analytics unavailable";
    public static final String INFO_VALUE_UNREADABLE = "Server response was unreadable.";
    public static final String INFO_VALUE_NO_RESPONSE = "Server had no response for us.";
    public static final String INFO_VALUE_SERVER_UNAVAILABLE = "Unable to reach server.";
    public static final String INFO_VALUE_LENGTH_INCORRECT = "The length of a parameter in the response from the server did not make sense.";
    
    /**
     * Type bytes that open each record in the server reply; handleServerResponse compares the
     * first byte of every record against these.
     */
    private static final int RESPONSE_CODE_ERROR = 0;
    private static final int RESPONSE_CODE_USER_ID = 1;
    private static final int RESPONSE_CODE_APP_INSTANCE_ID = 2;
    private static final int RESPONSE_CODE_APP_CONFIG_ID = 3;
    private static final int RESPONSE_CODE_APP_CONFIG = 4;
    private static final int RESPONSE_CODE_AD_SETS = 5;
    private static final int RESPONSE_CODE_ANALYTICS_UNAVAILABLE = 6;
    
	/**
	 * Holds the last success or partial-success map, and stays null until one arrives. It is
	 * written on the background thread and read by getCachedSuccessData without the lock; a
	 * failure leaves the previous value in place.
	 */
	private static Map<String, ?> cachedSuccessData;
	
	static {
		// Runs once at class load, so the server choice is fixed for the life of the process.
		Dictionary buildFlags = Layout.getBuild().getDictionary("buildflags");
		useDevServer = buildFlags.getBoolean("useDevServer");
		DEV_BASE_SERVER_URL = buildFlags.getString("devServer", DEV_BASE_SERVER_URL);
	}
	
    public static String getServerBaseURL() {
        return useDevServer ? DEV_BASE_SERVER_URL : BASE_SERVER_URL;
    }
    
	public static Map<String, ?> getCachedSuccessData() {
		return cachedSuccessData;
	}
	
	/**
	 * backgroundThreadLock guards backgroundThread, the handler and okToQuit. okToQuit starts
	 * true, so the shutdown hook does not block if nothing was ever submitted.
	 */
	private static Object backgroundThreadLock = new Object();
	private static Thread backgroundThread;
	private static Handler scheduledBackgroundRunnablesHandler;
	private static boolean okToQuit = true;
	static {
	    // Keep the process alive until queued submissions have drained.
	    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            
            // Blocks JVM shutdown until the idle handler sets okToQuit. An interrupt is swallowed
            // and the loop re-checks the flag, so it keeps waiting.
            public void run() {
                synchronized (backgroundThreadLock) {
                    while (!okToQuit) {
                        try {
                            backgroundThreadLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                
            }
        }, "Analytics waiting thread"));
	}
	/**
	 * The first call creates the thread; every caller then waits until the thread has published
	 * its handler. Only after that is the runnable posted.
	 */
	private static void runOnBackgroundThread(Runnable runnable) {
	    synchronized (backgroundThreadLock) {
	        if (backgroundThread == null) {
	            backgroundThread = new Thread("Server Background Thread") {
	                public void run() {
	                    // Looper.prepare must run before the Handler is built on
	                    // Looper.myLooper(), or there is no looper to bind to.
	                    Looper.prepare();
	                    
	                    synchronized (backgroundThreadLock) {
	                        // Publishing the handler under the lock and calling notifyAll wakes
	                        // any caller parked in the wait loop of runOnBackgroundThread.
	                        scheduledBackgroundRunnablesHandler = new Handler(Looper.myLooper());
	                        backgroundThreadLock.notifyAll();
	                    }
	                    
	                    // Once the queue is empty, allow the process to quit.
	                    Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            
                            // Returning true keeps this idle handler registered, so okToQuit goes
                            // back to true every time the queue empties, not just the first time.
                            public boolean queueIdle() {
                                synchronized (backgroundThreadLock) {
                                    okToQuit = true;
                                    backgroundThreadLock.notifyAll();
                                    return true;
                                }
                            }
                        });
	                    Looper.loop();
	                }
	            };
	            backgroundThread.start();
	        }
	        
	        // A loop rather than a single wait, because notifyAll is also called from the idle
	        // handler and wakeups can be spurious.
	        while (scheduledBackgroundRunnablesHandler == null) {
	            try {
                    backgroundThreadLock.wait();
                } catch (InterruptedException e) { 
                }
	        }
	        // Cleared under the lock before posting, so the queue cannot report idle between this
	        // call and the runnable's execution. With two quick submissions, each call clears the
	        // flag, and it is set again only after both have run.
	        okToQuit = false;
	    }
        // The handler is never reset once assigned, so it is non-null here even though the lock
        // has been released.
        scheduledBackgroundRunnablesHandler.post(runnable);
	}
	
    public static void submitAnalyticsToServer(final byte[] analyticsData, final boolean requestAppConfig) {
        runOnBackgroundThread(new Runnable() {
            public void run() {
                doSubmitInBackground(analyticsData, requestAppConfig);
            }
        });
    }
    
    /**
     * Builds the request, sends it, and turns the parsed reply, or the lack of one, into exactly
     * one notification.
     */
    private static void doSubmitInBackground(byte[] analyticsData, boolean requestAppConfig) {
        Map<String, Object> serverResponse = null;
        try {
            Map<String, String> params = AppInstanceInfo.getParametersForServer(false, requestAppConfig);
            String postParameters = HTTPUtils.createURLQuery(params);
            Dictionary urlParameters = Dictionary.dictionaryWithObjectsAndKeys(true, "postParms", AppInstanceInfo.getAppName(), "appID");
            // test_config_mode is copied from the body parameters into the URL query when present.
            if (params.containsKey("test_config_mode")) {
                urlParameters.put("test_config_mode", params.get("test_config_mode"));
            }
            URL url = HTTPUtils.createURLByAppendingParameters(urlParameters, getServerBaseURL() + "versions/1.2.2/sessionControl.php");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type","application/octet-stream");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setConnectTimeout(5000);
            // Body layout: a big-endian 4-byte int holding postParameters.length(), then the
            // parameter bytes, then the raw analytics bytes. For example, a 20-character query
            // gives 4 + 20 bytes followed by the analytics data.
            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
            writer.writeInt(postParameters.length());
            writer.write(postParameters.getBytes());
            writer.write(analyticsData);
            writer.flush();
            writer.close();
            
            // handleServerResponse catches its own exceptions, so the catches below cover opening
            // and writing the connection.
            serverResponse = handleServerResponse(connection);
        } catch (MalformedURLException e) {
            Log.tagE("BatchServerCommunicator", "Invalid URL when trying to submit data to server", e);
        } catch (IllegalStateException e) {
            Log.tagE("BatchServerCommunicator", "Illegal state when trying to submit data to server", e);
        } catch (IOException e) {
            Log.tagE("BatchServerCommunicator", "IO Exception when trying to submit data to server", e);
        }
        
        // serverResponse stays null only when an exception escaped before a reply was parsed.
        // Partial success is checked before error, so a reply that carries both flags is reported
        // as partial success.
        if (null == serverResponse) {
            Map<String, Object> info = new HashMap<String, Object>();
            info.put(INFO_KEY_ERROR, INFO_VALUE_SERVER_UNAVAILABLE);
            notifyFailure(info);
        } else if (serverResponse.get(INFO_KEY_PARTIAL_SUCCESS) != null) {
            notifyPartialSuccess(serverResponse);
        } else if (serverResponse.get(INFO_KEY_ERROR) != null) {
            notifyFailure(serverResponse);
        } else {
            // The submitted bytes are attached only on full success, letting listeners see which
            // batch was accepted.
            serverResponse.put(INFO_KEY_ANALYTICS_DATA, analyticsData);
            notifySuccess(serverResponse);
        }
    }

    /**
     * Always returns a non-null map; problems are recorded under INFO_KEY_ERROR rather than
     * thrown. Only 2xx codes are parsed.
     */
    private static Map<String, Object> handleServerResponse(HttpURLConnection connection) throws IllegalStateException, IOException {
        Map<String, Object> serverResponse = new HashMap<String, Object>();
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                byte[] responseBytes = IOUtils.streamToByteArray(connection.getInputStream());
                if (responseBytes.length > 0) {
                    ByteBuffer buffer = ByteBuffer.wrap(responseBytes);
                    // Each record is a type byte, a four-byte length and the payload.
                    do {
                        byte type = buffer.get();
                        int length = buffer.getInt();
                        // A later error record overwrites an earlier one, and the text is decoded
                        // with the platform default charset.
                        if (type == RESPONSE_CODE_ERROR) {
                            // Checks that the declared length fits the remaining bytes before
                            // allocating, so a truncated record is reported as a length error
                            // instead of an underflow.
                            if (length > buffer.remaining()) {
                                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
                                break;
                            }
                            byte[] errorStringBytes = new byte[length];
                            buffer.get(errorStringBytes);
                            serverResponse.put(INFO_KEY_ERROR, new String(errorStringBytes));
                        } else if (type == RESPONSE_CODE_USER_ID) {
                            // Fixed-size records must declare exactly their size. On a mismatch,
                            // break stops parsing, keeping the values read so far and adding the
                            // length error.
                            if (length != 8) {
                                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
                                break;
                            }
                            serverResponse.put(INFO_KEY_USER_ID, buffer.getLong());
                        } else if (type == RESPONSE_CODE_APP_INSTANCE_ID) {
                            if (length != 8) {
                                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
                                break;
                            }
                            serverResponse.put(INFO_KEY_APP_INSTANCE_ID, buffer.getLong());
                        } else if (type == RESPONSE_CODE_APP_CONFIG_ID) {
                            if (length != 4) {
                                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
                                break;
                            }
                            serverResponse.put(INFO_KEY_APP_CONFIG_ID, buffer.getInt());
                        } else if (type == RESPONSE_CODE_APP_CONFIG) {
                            if (length > buffer.remaining()) {
                                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
                                break;
                            }
                            byte[] appConfig = new byte[length];
                            buffer.get(appConfig);
                            serverResponse.put(INFO_KEY_APP_CONFIG, appConfig);
                        } else if (type == RESPONSE_CODE_AD_SETS) {
                            if (length > buffer.remaining()) {
                                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
                                break;
                            }
                            byte[] adSets = new byte[length];
                            buffer.get(adSets);
                            serverResponse.put(INFO_KEY_AD_SETS, adSets);
                        } else if (type == RESPONSE_CODE_ANALYTICS_UNAVAILABLE) {
                            if (length != 4) {
                                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_LENGTH_INCORRECT);
                                break;
                            }
                            // Record type 6 marks partial success and carries a 4-byte delay in
                            // seconds, stored under INFO_KEY_DELAY_SECONDS.
                            serverResponse.put(INFO_KEY_PARTIAL_SUCCESS, INFO_VALUE_NO_ANALYTICS);
                            serverResponse.put(INFO_KEY_DELAY_SECONDS, buffer.getInt());
                        } else {
                            Log.tagI("BatchServerCommunicator", "Unknown type " + type + ". Skipping");
                            // Unknown types are skipped by their declared length, so parsing
                            // continues with the next record.
                            buffer.position(buffer.position() + length);
                        }
                    } while (buffer.position() < responseBytes.length);
                } else {
                    serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_NO_RESPONSE);
                }
            } else {
                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_BAD_RESPONSE + responseCode);
            }
        } catch (Exception e) {
            // A broken response is tolerated once the ad sets have been read.
            if (serverResponse.get(INFO_KEY_AD_SETS) == null) {
                serverResponse.put(INFO_KEY_ERROR, INFO_VALUE_UNREADABLE);
            }
        }
        return serverResponse;
    }
    
    private static void notifySuccess(Map<String, Object> serverResponse) {
		// The cache is replaced before posting, so a listener calling getCachedSuccessData sees
		// this response.
		cachedSuccessData = serverResponse;
        NotificationCenter.getDefaultCenter().postNotification(new Notification(SERVER_COMMUNICATION_SUCCESS_NOTIFICATION, null, serverResponse));
    }
    
    private static void notifyFailure(Map<String, Object> serverResponse) {
        // Failure never touches cachedSuccessData.
        NotificationCenter.getDefaultCenter().postNotification(new Notification(SERVER_COMMUNICATION_FAILED_NOTIFICATION, null, serverResponse));
    }
    
    private static void notifyPartialSuccess(Map<String, Object> serverResponse) {
		cachedSuccessData = serverResponse;
        NotificationCenter.getDefaultCenter().postNotification(new Notification(SERVER_COMMUNICATION_PARTIAL_SUCCESS_NOTIFICATION, null, serverResponse));
    }
    
}
