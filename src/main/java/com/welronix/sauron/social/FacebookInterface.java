/*
 * Wraps the Facebook SDK session so app code can log in, open feed dialogs, make Graph requests,
 * add permissions and fetch profile pictures. Work that needs a session goes through
 * queueAuthenticatedRunnable on the UI thread. It runs at once when a session is open; otherwise
 * it is queued and a login starts. The status callback installed by onCreate later drains the
 * queue, either once the user has loaded or through runNotAuthenticated when login fails. All
 * state is static, so queued work depends on onCreate having run first.
 */
package com.welronix.sauron.social;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.welronix.system.ActivityResultListener;
import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureFetcher;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONStringer;

@SuppressWarnings("unused")
public class FacebookInterface {

    /**
     * Set by onCreate and never cleared; hasFacebookInfo only reports whether onCreate has run.
     */
    private static boolean created;

    public static boolean hasFacebookInfo() {
        return created;
    }

    /**
     * Reports the app install, builds the lifecycle helper with the session status callback, and
     * forwards the host application's activity-result, pause, resume, shutdown and save-state
     * events to that helper.
     */
    public static void onCreate(Bundle bundle) {
        created = true;
        ConcreteApplication concreteApplication = ConcreteApplication.getConcreteApplication();
        String applicationId = Utility.getMetadataApplicationId(concreteApplication);
        Settings.publishInstallAsync(concreteApplication.getApplicationContext(), applicationId);

        helper = new UiLifecycleHelper(concreteApplication, new Session.StatusCallback() {
            @Override
            public void call(final Session session, SessionState state, Exception exception) {
                Log.tagI("FacebookInterface", "Session changed: %s, %s", state, exception);
                // A failed login flushes every queued runnable through runNotAuthenticated, so
                // waiting work is not left pending.
                if (state == SessionState.CLOSED_LOGIN_FAILED) {
                    authenticationFailed();
                }
                boolean isOpen = state.isOpened();
                // Only a change between open and not open matters; loggedIn holds the last seen
                // openness, so repeated callbacks with the same openness do nothing.
                if (isOpen != loggedIn) {
                    loggedIn = isOpen;

                    if (!isOpen) {
                        setLoggedInUser(null);
                    } else {
                        // On opening, the user is loaded asynchronously; the queue drains later in
                        // setLoggedInUser, not here.
                        Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                // Rechecking loggedIn drops a reply that arrives after the session
                                // has already closed again.
                                if ((response.getError() == null) && loggedIn) {
                                    setLoggedInUser(user);
                                }
                            }
                        }).executeAsync();
                    }
                }
            }
        });

        helper.onCreate(bundle);

        concreteApplication.runOnActivityResult(new ActivityResultListener() {
            @Override
            public void receivedActivityResult(int requestCode, int resultCode, Intent intent) {
                helper.onActivityResult(requestCode, resultCode, intent);
            }
        });
        concreteApplication.runBeforeShutdown(new Runnable() {
            @Override
            public void run() {
                helper.onDestroy();
            }
        });
        concreteApplication.runBeforePause(new Runnable() {
            @Override
            public void run() {
                helper.onPause();
            }
        });
        concreteApplication.runBeforeResume(new Runnable() {
            @Override
            public void run() {
                helper.onResume();
            }
        });
        concreteApplication.runOnSaveInstanceState(new ConcreteApplication.SaveInstanceStateListener() {
            @Override
            public void onSaveInstanceState(Bundle outBundle) {
                helper.onSaveInstanceState(outBundle);
            }
        });
    }

    public static final String AUTHENTICATION_CHANGED_NOTIFICATION = "FacebookAuthenticatedChanged";

    /**
     * Deferred work for queueAuthenticatedRunnable; when the queue drains, each item gets one of
     * the two calls, with the open session or without it.
     */
    private interface AuthenticatedRunnable {
        public void runAuthenticated(Session session);

        public void runNotAuthenticated();
    }

    private static void setLoggedInUser(GraphUser user) {
        // Same reference, or two users with equal ids, counts as no change. For example, null
        // after a user notifies, but a fresh GraphUser with the same id does not.
        if ((user != loggedInUser) && ((user == null) || (loggedInUser == null) || !(user.getId().equals(loggedInUser.getId())))) {
            loggedInUser = user;
            NotificationCenter.getDefaultCenter().postNotification(AUTHENTICATION_CHANGED_NOTIFICATION, null);
            // The queue drains only when a user is set, not on logout.
            if (loggedInUser != null) {
                Session session = Session.getActiveSession();
                // The session is checked again because it may have closed between the me request
                // and its reply.
                if ((session == null) || !session.isOpened()) {
                    while (authenticatedRunnables.size() > 0) {
                        authenticatedRunnables.remove().runNotAuthenticated();
                    }
                } else {
                    while (authenticatedRunnables.size() > 0) {
                        authenticatedRunnables.remove().runAuthenticated(session);
                    }
                }
            }
        }
    }

    private static void authenticationFailed() {
        while (authenticatedRunnables.size() > 0) {
            authenticatedRunnables.remove().runNotAuthenticated();
        }
    }

    /**
     * Immutable empty list that also serves as a sentinel, compared by identity in
     * requestNewPermissions.
     */
    public static final List<String> DEFAULT_PERMISSIONS = Collections.emptyList();

    private static UiLifecycleHelper helper;
    private static boolean loggedIn = false;
    private static GraphUser loggedInUser;

    /**
     * Read permissions that doLogin asks for; starts as the sentinel.
     */
    private static List<String> defaultPermissions = DEFAULT_PERMISSIONS;
    /**
     * Filled by queueAuthenticatedRunnable on the UI thread and emptied by the session callbacks.
     */
    private final static Queue<AuthenticatedRunnable> authenticatedRunnables = new LinkedList<AuthenticatedRunnable>();

    public static void loginOnly() {
        // A null runnable queues nothing; this only starts a login if no session is open.
        queueAuthenticatedRunnable(null);
    }

    public static void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // The status callback then sees a state that is not open and clears the stored user.
            session.closeAndClearTokenInformation();
        }
    }

    public static void postToWall(String name, String caption, String description, String link, String picture, String actionName, String actionLink) {
        FacebookInterface.postToWall(name, caption, description, link, picture, actionName, actionLink, null);
    }

    public static void postToWall(String name, String caption, String description, String link, String picture, String actionName, String actionLink, Runnable afterShowDialog) {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("link", link);
        params.putString("picture", picture);
        try {
            // The actions entry is one JSON object; actionName "Play" with actionLink "p" becomes
            // {"name":"Play","link":"p"}.
            params.putString("actions", new JSONStringer().object().key("name").value(actionName).key("link").value(actionLink).endObject().toString());
        } catch (JSONException e) {
            // this can't happen
        }
        showDialogWithoutNotificationBar("feed", params, afterShowDialog);
    }

    /**
     * For read permissions this also records them in defaultPermissions, so a login started by
     * this call asks for them up front. newPermissions keeps the entries this call added so that a
     * failed login can roll them back. Publish permissions record nothing, and newPermissions
     * stays null.
     */
    public static void requestNewPermissions(final List<String> permissionsToAdd, boolean forPublish) {
        final List<String> newPermissions;
        if (forPublish) {
            newPermissions = null;
        } else {
            // The first call replaces the immutable sentinel with a mutable list, and every
            // requested permission counts as new.
            if (defaultPermissions == DEFAULT_PERMISSIONS) {
                defaultPermissions = new ArrayList<String>();
                newPermissions = defaultPermissions;
                defaultPermissions.addAll(permissionsToAdd);
            } else {
                // Later calls add only what is absent; with defaults [email] and a request of
                // [email, user_likes], newPermissions becomes [user_likes].
                newPermissions = new ArrayList<String>();
                for (String permission : permissionsToAdd) {
                    if (!defaultPermissions.contains(permission)) {
                        newPermissions.add(permission);
                        defaultPermissions.add(permission);
                    }
                }
            }
        }

        final boolean forPublish_ = forPublish;
        queueAuthenticatedRunnable(new AuthenticatedRunnable() {
            @Override
            public void runNotAuthenticated() {
                // Rolls back only what this call added, leaving entries from earlier calls intact.
                if (newPermissions != null) {
                    defaultPermissions.removeAll(newPermissions);
                }
            }

            @Override
            public void runAuthenticated(Session session) {
                List<String> existingPermissions = session.getPermissions();
                List<String> permissions = new ArrayList<String>();
                // The filtered list only decides whether to ask at all; the request itself carries
                // the full permissionsToAdd.
                for (String permission : permissionsToAdd) {
                    if (!existingPermissions.contains(permission)) {
                        permissions.add(permission);
                    }
                }
                if (permissions.size() > 0) {
                    Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(ConcreteApplication.getConcreteApplication(), permissionsToAdd);
                    if (forPublish_) {
                        session.requestNewPublishPermissions(request);
                    } else {
                        session.requestNewReadPermissions(request);
                    }
                }

            }
        });
    }

    public static boolean isLoggedIn() {
        Session session = Session.getActiveSession();
        // Reads the SDK session directly, so this can be true before the me request finishes and
        // getLoggedInUser returns non-null.
        return session == null ? false : session.isOpened();
    }

	/** Returns a GraphUser online object corresponding to the logged in user. May return null. */
	public static GraphUser getLoggedInUser() {
		return loggedInUser;
	}
    
	/**
	 * Checks to see whether the user must interact with Facebook in order to
	 * finish logging in. For example, authentication might require entering a
	 * password in a web dialog. If so, calling log in will bring up a
	 * non-Facebook UI, which may be undesirable.
	 * 
	 * @return true if user action is required to log in
	 */
    public static boolean getLoggingInRequiresUserAction() {
        Session session = Session.getActiveSession();
        if (session == null) {
            // A session made here is not set as active; it is used only to see whether a cached
            // token was loaded.
            session = new Session(ConcreteApplication.getConcreteApplication());
        }
        // True only when the session is not open and has no cached token that could open it
        // without the user.
        return !(session.isOpened()) && (session.getState() != SessionState.CREATED_TOKEN_LOADED);
    }

    /**
     * Runs afterShowDialog in both branches, so the caller gets it whether or not login succeeded.
     */
    private static void showDialogWithoutNotificationBar(final String action, final Bundle params, final Runnable afterShowDialog) {
        queueAuthenticatedRunnable(new AuthenticatedRunnable() {
            public void runAuthenticated(Session session) {
                WebDialog dialog = (new WebDialog.Builder(ConcreteApplication.getConcreteApplication(), session, action, params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                // A cancel by the user is silent; any other error is shown as a
                                // long toast.
                                if ((error != null) && !(error instanceof FacebookOperationCanceledException)) {
                                    Toast toast = Toast.makeText(ConcreteApplication.getConcreteApplication(), "Sorry, an error has occurred: " + error.getLocalizedMessage(), Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }).build();
                Window dialogWindow = dialog.getWindow();
                // The full-screen flag hides the status bar while the dialog is up.
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.show();
                if (afterShowDialog != null) {
                    afterShowDialog.run();
                }
            }

            @Override
            public void runNotAuthenticated() {
                if (afterShowDialog != null) {
                    afterShowDialog.run();
                }
            }

        });
    }

    /**
     * If login fails the callback is never invoked, so callers get no reply in that case.
     */
    public static void makeRequest(final String graphPath, final Bundle parameters, final Request.Callback callback) {
        queueAuthenticatedRunnable(new AuthenticatedRunnable() {

            @Override
            public void runAuthenticated(Session session) {
                Request request = new Request(session, graphPath, parameters, null, callback);
                request.executeAsync();
            }

            @Override
            public void runNotAuthenticated() {
                // Not authenticated - do nothing. We could call the callback's
                // onError first.
            }
        });
    }

    private static void queueAuthenticatedRunnable(final AuthenticatedRunnable runnable) {
        // Posting to the UI thread keeps queue additions and login starts on one thread.
        ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isLoggedIn()) {
                    if (runnable != null) {
                        authenticatedRunnables.add(runnable);
                    }
                    // Starts a login for each call made while logged out, even when items are
                    // already waiting.
                    doLogin();
                } else {
                    if (runnable != null) {
                        runnable.runAuthenticated(Session.getActiveSession());
                    }
                }
            }
        });
    }

    /**
     * Reuses the active session, replaces a closed one with a new active session, and opens it for
     * reading with defaultPermissions when it is not already open.
     */
    private static void doLogin() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(ConcreteApplication.getConcreteApplication());
        }
        if (session.isClosed()) {
            session = new Session(ConcreteApplication.getConcreteApplication());
            Session.setActiveSession(session);
        }
        if (!session.isOpened()) {
            Session.OpenRequest request = new Session.OpenRequest(ConcreteApplication.getConcreteApplication());

            // The empty sentinel here means no extra read permissions are requested.
            if (defaultPermissions != null) {
                request.setPermissions(defaultPermissions);
            }

            session.openForRead(request);
        }
    }

    public static interface ReceivedPictureListener {
        void onProfilePictureReceived(Bitmap bitmap);

        void onErrorLoadingProfilePicture();
    }

    /**
     * Targets the logged-in user; a missing user or a failed login is reported as an error to the
     * listener.
     */
    public static void getProfilePictureAsync(final int width, final int height, final ReceivedPictureListener listener) {
        queueAuthenticatedRunnable(new AuthenticatedRunnable() {
            @Override
            public void runAuthenticated(Session session) {
                GraphUser user = getLoggedInUser();
                if (user == null) {
                    listener.onErrorLoadingProfilePicture();
                } else {
                    getProfilePictureAsync(user.getId(), width, height, listener);
                }
            }

            @Override
            public void runNotAuthenticated() {
                listener.onErrorLoadingProfilePicture();
            }
        });
    }

    /**
     * Observers are tied to this fetcher object, so several fetches can run at once without mixing
     * replies. The listener is stored before load so the handlers can find it when a notification
     * arrives.
     */
    public static void getProfilePictureAsync(String userId, int width, int height, ReceivedPictureListener listener) {
        ProfilePictureFetcher fetcher = new ProfilePictureFetcher(userId, width, height);
        // The notification center invokes the handler methods below by name
        NotificationCenter.getDefaultCenter().addObserver(FacebookInterface.class, "profilePictureLoaded", "CSProfilePictureFetcherLoaded", fetcher);
        NotificationCenter.getDefaultCenter().addObserver(FacebookInterface.class, "profilePictureLoadFailed", "CSProfilePictureFetcherFailed", fetcher);

        synchronized (fetcherToListenerMap) {
            fetcherToListenerMap.put(fetcher, listener);
        }

        fetcher.load();
    }

    /**
     * Links each running fetcher to its caller's listener; every access synchronizes on the map
     * itself.
     */
    private static HashMap<ProfilePictureFetcher, ReceivedPictureListener> fetcherToListenerMap = new HashMap<ProfilePictureFetcher, ReceivedPictureListener>();

    private static void profilePictureLoaded(Notification notification) {
        ProfilePictureFetcher fetcher = (ProfilePictureFetcher) notification.getObject();
        Map<String, ?> userInfo = notification.getUserInfo();
        // expectmore defaults to false when absent; true means more images follow for this
        // fetcher.
        boolean expectMore = PropertyListFetcher.convertToBoolean(userInfo.get("expectmore"), false);

        ReceivedPictureListener listener;
        synchronized (fetcherToListenerMap) {
            // While more images are expected the entry stays in the map; the final image removes
            // it.
            listener = expectMore ? fetcherToListenerMap.get(fetcher) : fetcherToListenerMap.remove(fetcher);
        }
        // Listener shouldn't be null here
        listener.onProfilePictureReceived((Bitmap) userInfo.get("bitmap"));

        // Observers are removed only with the final image, so later deliveries from the same
        // fetcher still arrive.
        if (!expectMore) {
            NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class, "CSProfilePictureFetcherLoaded", fetcher);
            NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class, "CSProfilePictureFetcherFailed", fetcher);
        }
    }

    /**
     * A failure ends the fetch: the listener is removed and told of the error, and both observers
     * are dropped.
     */
    private static void profilePictureLoadFailed(Notification notification) {
        ProfilePictureFetcher fetcher = (ProfilePictureFetcher) notification.getObject();
        ReceivedPictureListener listener;
        synchronized (fetcherToListenerMap) {
            listener = fetcherToListenerMap.remove(fetcher);
        }
        // Shouldn't be null
        listener.onErrorLoadingProfilePicture();
        NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class, "CSProfilePictureFetcherLoaded", fetcher);
        NotificationCenter.getDefaultCenter().removeObserver(FacebookInterface.class, "CSProfilePictureFetcherFailed", fetcher);
    }
}
