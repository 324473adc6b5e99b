package com.welronix.sauron.inbox;

import android.app.Application;
import android.os.Bundle;

import com.welronix.sauron.FileUtils;
import com.welronix.sauron.Sauron;
import com.welronix.sauron.URLCache;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.analytics.Analytics;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.BatchServerCommunicator;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.PropertyListWriter;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.PushService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The InboxManager class manages pushed messages, which can be displayed with {@link #showInbox()} or retrieved with
 * {@link #getInboxItems()}.
 * 
 */
public class InboxManager {

	public static final String INBOX_ITEMS_CHANGED_NOTIFICATION = "CSInboxManagerInboxItemsChangedNotification";
	public static final String UNREAD_COUNT_CHANGED_NOTIFICATION = "CSInboxManagerUnreadCountChangedNotification";
	public static final String INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION = "CSInboxManagerInboxViewDidDisappearNotification";
	public static final String INBOX_VIEW_WILL_APPEAR_NOTIFICATION = "CSInboxManagerInboxViewWillAppearNotification";
	public static final String PARSE_REGISTRATION_COMPLETE_NOTIFICATION = "CSInboxManagerParseRegistrationCompleteNotification";

	private static final String PREFERENCES_STORE = "CSInboxManager:";
	private static final String INBOX_ITEMS_STORE = "CSInboxItems";
	private static final String INBOX_READLIST_STORE = "CSInboxReadlist";

	private static InboxManager sharedManager;

	/**
	 * Creating the instance is locked, but the first mail check runs outside the lock. Only the
	 * thread that created the instance starts that check.
	 */
	public static InboxManager getSharedManager() {
		boolean doCheck = false;
		synchronized (InboxManager.class) {
			if (sharedManager == null) {
				doCheck = true;
				sharedManager = new InboxManager();
			}
		}
		if (doCheck) {
			sharedManager.checkForMailNow();
		}
		return sharedManager;
	}

	private static boolean parseInitialized;

	private Dictionary readList;
	private List<InboxItem> items;

	private int unreadCount;

	private boolean checkingForMail;

	private boolean inboxItemsDirty; // synchronized by "this"
	private boolean readListDirty;

	// Call this when the app becomes active to check for new mail
	public void checkForMailNow() {
		// This guard keeps at most one background check running. doCheckMail clears the flag when
		// it finishes, even when the response is null.
		synchronized (this) {
			if (checkingForMail)
				return;
			checkingForMail = true;
		}
		// from here on, checkingForMail goes back to false at the end of
		// checkmail
		Director.runOnBackgroundThread(new Runnable() {

			public void run() {
				doCheckMail();
			}

		});
	}

	/**
	 * Shows the most appropriate message in the Inbox, which is the newest unread message.<br>
	 * Note that if you have specific InboxItems you want to show, you can use {@link #showInbox(InboxItem)}, which takes
	 * InboxItem parameters.
	 */
	public void showInbox() {
		showInbox(getNewestUnreadMessage());
	}

	/**
	 * Returns whether the Inbox is currently showing.
	 * 
	 * @return Whether the Inbox is currently showing
	 */
	public boolean isInboxShowing() {
		return currentInboxView != null && currentInboxView.getSuperview() != null;
	}

	/**
	 * Shows the Inbox, displaying the specified item.
	 * 
	 * @param item
	 *            The item to display in the Inbox
	 */
	public void showInbox(InboxItem item) {
		if (currentInboxView == null) {
			currentInboxView = new InboxView();
			NotificationCenter.getDefaultCenter().addObserver(this, "inboxDidDisappear",
					INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION, currentInboxView);
			NotificationCenter.getDefaultCenter()
					.postNotification(INBOX_VIEW_WILL_APPEAR_NOTIFICATION, currentInboxView);
			Director.getKeyWindow().addSubview(currentInboxView);
			currentInboxView.getWindow().setSendKeyEvents(currentInboxView, true);

			Analytics.logEvent("Inbox Opened");
		}
		if (item != null) {
			currentInboxView.openMessage(item);
		}
	}

	/**
	 * Returns the list of inbox items, in the order they should be displayed
	 * 
	 * @return a list of the current InboxItems
	 */
	public List<InboxItem> getInboxItems() {
		return items;
	}

	/**
	 * Returns the number of unread messages in the inbox.
	 * 
	 * @return the number of unread messages in the inbox
	 */
	public int getUnreadCount() {
		return unreadCount;
	}

	private String FAMURL;

	// call this to change the FAM URL
	public void setFAMURL(String FAMURL) {
		this.FAMURL = FAMURL;
	}

	// the FAM URL
	public String getFAMURL() {
		return FAMURL;
	}

	private InboxView currentInboxView;

	/**
	 * The count is taken under the lock. The change notification is posted on the main thread, and
	 * only when the count actually changed.
	 */
	void updateUnreadCount() {
		int unread = 0;
		synchronized (this) {
			for (InboxItem item : items) {
				if (!item.getRead()) {
					unread++;
				}
			}
		}
		boolean changed = (unread != unreadCount);
		unreadCount = unread;
		if (changed)
			Director.runOnMainThread(new Runnable() {

				public void run() {
					NotificationCenter.getDefaultCenter()
							.postNotification(UNREAD_COUNT_CHANGED_NOTIFICATION, InboxManager.this);
				}
			});
	}

	/**
	 * The deleted mark is written before the item is removed, so a check running at the same time
	 * will not add the item back.
	 */
	void removeInboxItem(String messageID) {
		// remember the deletion so the item isn't added again on the next check
		getReadListEntry(messageID).putBoolean("deleted", true);
		readListDirty = true;

		synchronized (this) {
			int index = -1;
			for (int i = 0, length = items.size(); i < length; i++) {
				InboxItem item = items.get(i);
				if (item.getMessageID().equals(messageID)) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				// The list is copied rather than edited in place, because other code iterates the
				// current list without holding the lock.
				List<InboxItem> newItems = new Vector<InboxItem>(items);
				newItems.remove(index);
				items = newItems;
				inboxItemsDirty = true;
				Director.runOnMainThread(new Runnable() {

					public void run() {
						NotificationCenter.getDefaultCenter().postNotification(INBOX_ITEMS_CHANGED_NOTIFICATION,
								InboxManager.this);
					}
				});
			}
		}
	}

	/**
	 * When the value does not change, nothing is marked dirty and the unread count is not
	 * recomputed.
	 */
	void setInboxItemRead(String messageID, boolean read) {
		Dictionary item = getReadListEntry(messageID);
		if (item.getBoolean("read") != read) {
			item.putBoolean("read", read);
			readListDirty = true;
			updateUnreadCount();
		}
	}

	/**
	 * Everything loaded here is a cache. Any failure leaves the read list or items empty, and they
	 * are refilled on the next mail check.
	 */
	private InboxManager() {
		// load cached messages
		try {
			byte[] data = Store.readData(INBOX_READLIST_STORE);
			if (data == null) {
				data = Store.upgradeFromPreviousFramework(INBOX_READLIST_STORE);
			}
			if (data != null) {
				PropertyList pl = new PropertyList(data);
				readList = (Dictionary) pl.getRootObject();
			}

			data = Store.readData(INBOX_ITEMS_STORE);
			if (data == null) {
				data = Store.upgradeFromPreviousFramework(INBOX_ITEMS_STORE);
			}
			if (data != null) {
				InboxSaverHelper saverHelper = (InboxSaverHelper) PLStateLoader.decodeObjectWithData(data, 0,
						data.length, new PLStateLoader.Delegate() {

							public void didFinishDecoding(PLStateLoader loader) throws StateSaverException {
							}

							public void willReplaceObject(PLStateLoader loader, PLSavable original,
									PLSavable replacement) throws StateSaverException {
							}

							public void willFinishDecoding(PLStateLoader loader) throws StateSaverException {
							}

							public Class<? extends PLSavable> cannotDecodeObject(PLStateLoader loader, String tag)
									throws StateSaverException {
								return null;
							}

							// When the saved root type cannot be instantiated, an InboxSaverHelper
							// is substituted so the list stored under "i" can still load.
							public PLSavable cannotInstantiateObject(PLStateLoader loader, String type)
									throws StateSaverException {
								return new InboxSaverHelper();
							}

							public PLSavable didDecodeObject(PLStateLoader loader, PLSavable object)
									throws StateSaverException {
								return null;
							}

						});
				items = saverHelper.items;
			}
		} catch (Exception e) {
			// If we hit an exception reading the cache, just ignore it and move
			// on. Getting the cache is just an optimization to speed up
			// starting the inbox, so not having it isn't a big deal.
			Log.tagE("InboxManager", "Caught exception loading inbox", e);
		}
		if (readList == null) {
			readList = new Dictionary();
		}
		if (items == null) {
			items = new ArrayList<InboxItem>();
		}

		// Read state lives in the separate read list, and here it is copied onto the cached items
		// before the first unread count is taken.
		for (InboxItem item : items) {
			Dictionary readListItem = readList.getDictionary(item.getMessageID(), true);
			if (readListItem.getBoolean("read")) {
				item.setInitialReadValue(true);
			}
		}

		updateUnreadCount();

		// Both stores are written only if they are dirty, just before the app pauses. Items and
		// the read list are saved independently.
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				if (inboxItemsDirty) {
					InboxSaverHelper saverHelper = new InboxSaverHelper();
					saverHelper.items = items;
					byte[] data = null;
					try {
						data = PLStateSaver.encodedDataWithRootObject(saverHelper);
					} catch (StateSaverException e) {
						e.printStackTrace();
					}

					// If encoding failed, data is still null at this point.
					Store.writeData(data, INBOX_ITEMS_STORE);
					inboxItemsDirty = false;
				}
				if (readListDirty) {
					try {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						PropertyListWriter.writeObjectToStream(readList, stream);
						byte[] data = stream.toByteArray();
						Store.writeData(data, INBOX_READLIST_STORE);
						readListDirty = false;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		});

		// Every resume triggers a check, and checkForMailNow drops it if one is already running.
		ConcreteApplication.getConcreteApplication().runBeforeResume(new Runnable() {
			public void run() {
				checkForMailNow();
			}
		});

		// set the default FAM URL; client app can override
		setFAMURL("http://www.welronix.com/redir/" + AppInstanceInfo.getAppName() + "_android_concrete.html");
	}

	/**
	 * Returns null when every item has been read. In that case showInbox opens the view without
	 * selecting a message.
	 */
	private InboxItem getNewestUnreadMessage() {
		List<InboxItem> items = getInboxItems();
		InboxItem newestUnreadMsg = null;
		for (InboxItem item : items) {
			if (!item.getRead()) {
				if (newestUnreadMsg == null) {
					newestUnreadMsg = item;
				} else {
					// The comparison is strict, so when two unread items share a date the one
					// found first in the list is kept.
					if (item.getDate().compareTo(newestUnreadMsg.getDate()) > 0) { // item date is newer than
																					// newest unread msg date
						newestUnreadMsg = item;
					}
				}
			}
		}
		return newestUnreadMsg;
	}

	@SuppressWarnings("unused")
	private void inboxDidDisappear(Notification n) {
		InboxView iv = (InboxView) n.getObject();
		NotificationCenter.getDefaultCenter().removeObserver(this, INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION, iv);
		// Only the view this manager is tracking resets currentInboxView, so a stale view closing
		// cannot hide a newer one.
		if (iv == currentInboxView) {
			currentInboxView = null;
		}
	}

	private void doCheckMail() {
		Map<String, String> serverParams = AppInstanceInfo.getParametersForServer(false, false);
		String baseURL = BatchServerCommunicator.getServerBaseURL() + "requestInbox.php?";

		// get the inbox items
		URL serverURL = HTTPUtils.createURLByAppendingParameters(serverParams, baseURL);

		Dictionary response = FileUtils.createDictionaryWithContentsOfURL(serverURL);
		if (response != null) {
			updateInboxItems(response);
		}

		checkingForMail = false;
	}

	private static class InboxSaverHelper implements PLSavable {
		public List<InboxItem> items;

		public InboxSaverHelper() {

		}

		public InboxSaverHelper(PLStateLoader decoder) {

		}

		public void saveState(PLStateSaver out) throws StateSaverException {
			out.putEncodedList("i", items);
		}

		public void initWithStateLoader(PLStateLoader in) throws StateSaverException {
			items = in.getRequiredList("i");
		}

	}

	private void updateInboxItems(Dictionary serverMessages) {
		boolean inboxItemsChanged = false;
		@SuppressWarnings("unchecked")
		List<Object> items = (List<Object>) serverMessages.getList("messages");
		if (items != null) {
			List<InboxItem> newItems = null;
			Set<String> newMessageIDs = new HashSet<String>(items.size());
			for (Object itemObject : items) {
				Dictionary messageObject = PropertyListFetcher.convertToDictionary(itemObject, null);
				if (messageObject != null) {
					String messageID = messageObject.getString("messageID");
					if (messageID == null) {
						Log.tagD("InboxManager", "Illegal message; missing messageID. message = %s", messageObject);
						continue;
					}
					newMessageIDs.add(messageID);

					// update if present
					int itemIndex = -1;

					// The lookup and the in-place update share one lock so removeInboxItem cannot
					// swap the list between finding the index and reading it.
					synchronized (this) {
						List<InboxItem> localItems = this.items;
						for (int i = 0, n = localItems.size(); i < n; i++) {
							InboxItem item = localItems.get(i);
							if (item.getMessageID().equals(messageID)) {
								itemIndex = i;
								break;
							}
						}

						if (itemIndex != -1) {
							InboxItem item = this.items.get(itemIndex);
							inboxItemsChanged |= item.updateWithDictionary(messageObject);
						}
					}

					// A new message whose read-list entry is marked deleted is never re-added,
					// which is how a user's deletion survives later checks.
					if (itemIndex == -1) {
						// this is a new item. add only if not explicitly
						// deleted
						Dictionary readListItem = readList.getDictionary(messageID, true);
						if (!readListItem.getBoolean("deleted")) {
							inboxItemsChanged = true;
							if (newItems == null) {
								newItems = new Vector<InboxItem>();
							}
							newItems.add(new InboxItem(messageObject));
						}
					}
				}
			}

			// if any new items appeared, add and sort by date (newest first)
			if (newItems != null || inboxItemsChanged) {
				if (newItems == null) {
					newItems = new ArrayList<InboxItem>(this.items);
				} else {
					newItems.addAll(this.items);
				}
				// Sorting is newest first. For example, items dated March 3, March 1 and March 2
				// end up in the order March 3, March 2, March 1.
				if (inboxItemsChanged) {
					Collections.sort(newItems, new Comparator<InboxItem>() {
						public int compare(InboxItem lhs, InboxItem rhs) {
							return rhs.getDate().compareTo(lhs.getDate());
						}
					});
				}
				this.items = newItems;
			}

			// check for items to remove
			inboxItemsChanged |= cleanInboxItems(newMessageIDs);
			inboxItemsDirty |= inboxItemsChanged;
			// The read list is pruned to the server's IDs as well. A deleted mark only lasts while
			// the server still lists that message.
			cleanReadList(newMessageIDs);

			if (inboxItemsChanged) {
				updateUnreadCount();
			}

			if (inboxItemsChanged) {
				cleanCache();
				// the InboxView, if active, needs to know
				Director.runOnMainThread(new Runnable() {

					public void run() {
						NotificationCenter.getDefaultCenter().postNotification(INBOX_ITEMS_CHANGED_NOTIFICATION,
								InboxManager.this);
					}

				});

			}
		}
	}

	/**
	 * Returns true when at least one item was removed. The scan works on a snapshot of the list,
	 * and the copy-and-replace happens under the lock.
	 */
	private boolean cleanInboxItems(Set<String> currentMessageIDs) {
		List<InboxItem> items = getInboxItems();
		List<InboxItem> remove = null;
		for (InboxItem item : items) {
			if (!currentMessageIDs.contains(item.getMessageID())) {
				if (remove == null) {
					remove = new ArrayList<InboxItem>();
				}
				remove.add(item);
			}
		}
		if (remove != null) {
			synchronized (this) {
				List<InboxItem> newItems = new ArrayList<InboxItem>(this.items);
				newItems.removeAll(remove);
				this.items = newItems;
			}
		}
		return remove != null;
	}

	private void cleanReadList(Set<String> currentMessageIDs) {
		List<String> remove = null;
		// The keys to drop are collected first and removed afterwards, because removing while
		// iterating keySet would break the iteration.
		synchronized (readList) {
			for (String entry : readList.keySet()) {
				if (!currentMessageIDs.contains(entry)) {
					if (remove == null) {
						remove = new ArrayList<String>();
					}
					remove.add(entry);
				}
			}
			if (remove != null) {
				for (String entry : remove) {
					readList.remove(entry);
				}
				readListDirty = true;
			}
		}
	}

	// clear the cache except for icons and content required by actual messages
	private void cleanCache() {
		URLCache cache = URLCache.getSharedCache();
		List<InboxItem> items = getInboxItems();
		Set<URL> required = new HashSet<URL>();
		int size = InboxRowView.getInboxIconSize();
		for (InboxItem item : items) {
			URL exIconURL = item.getExternalIconURLForSize(size);
			if (exIconURL != null) {
				required.add(exIconURL);
			}
			// Content is pinned only when the item allows caching. External icons are pinned at
			// the size the row view uses.
			if ((!item.isCachingForbidden()) && (item.getContentURL() != null)) {
				required.add(item.getContentURL());
			}
		}
		// The required set is rebuilt from scratch each time, so content of messages that are gone
		// stops being pinned in the cache.
		cache.clearRequiredURLs();
		for (URL url : required) {
			cache.addRequiredURLToCache(url);
		}
	}

	private Dictionary getReadListEntry(String messageID) {
		Dictionary item = readList.getDictionary(messageID, false);
		if (item == null) {
			item = new Dictionary();
			readList.putDictionary(messageID, item);
		}
		return item;
	}

	private boolean parseRegistering;

	/**
	 * Registers with parse to receive push notifications. There's no need to call this unless you're using push
	 * notifications. It should be called once at some point in the application's life; {@link #getPushNotificationsEnabled()}
	 * can be used to determine if push notifications should be registered.
	 */
	public void registerForPushNotifications() {
		// This only ever runs once. Registration waits for the configuration notification, or runs
		// at once if the configuration is already loaded.
		if (!parseRegistering) {
			parseRegistering = true;
			NotificationCenter.getDefaultCenter().addObserver(this, "doRegisterForPushNotifications",
					"SauronConfigurationLoadedNotification", null);
			if (Sauron.getConfig() != null) {
				doRegisterForPushNotifications(null);
			}
		}
	}

	private boolean parseFullyRegistered;

	/**
	 * Returns whether parse has been registered. If this is true, then it should be possible to register for push
	 * channels. See registerForPushNotifications for more details.
	 * 
	 * @return Whether registration has completed
	 */
	public boolean isParseRegistrationComplete() {
		return parseFullyRegistered;
	}

	/**
	 * Shows the inbox in response to a push notification. This method should be called in response to when the
	 * application starts because of a push notification the user has tapped on. The best place for this is most likely
	 * an Activity's onCreate method.
	 */
	public void showInboxInResponseToPushNotification(Bundle extras) {
		if (extras == null) {
			return;
		}
		// Any missing extras, missing data, or JSON that is not an object is ignored. A message ID
		// that isn't found falls back to the newest unread message.
		String msg = extras.getString("com.parse.Data");
		if (msg == null) {
			return;
		}
		try {
			Object object = new JSONTokener(msg).nextValue();
			if (object instanceof JSONObject) {
				JSONObject jobj = (JSONObject) object;
				String msgID = null;
				if (jobj.has("msgID")) {
					msgID = jobj.getString("msgID");
				}
				InboxItem showItem = null;
				if (msgID != null) {
					List<InboxItem> items = getInboxItems();
					for (InboxItem item : items) {
						if (item.getMessageID().equals(msgID)) {
							showItem = item;
							break;
						}
					}
				}
				if (showItem != null) {
					showInbox(showItem);
				} else {
					showInbox();
				}
			}
		} catch (JSONException e) {
			// nothing to do here -- ignore
		}
	}

	/**
	 * Returns whether push notifications should be registered. <br>
	 * If you'd like even more precision on controlling push notifications, you can alter the list of parse channels
	 * returned from the sauron configuration. An empty string channel name is used if notifications are enabled by this
	 * method (meaning all broadcasted messages are sent to this user); if the  service/parse/channels in the
	 * sauron configuration dictionary specifies other attributes, they are used in addition to the indication configured
	 * by this getter/setter. See also {@link #setPushNotificationsEnabled(boolean)}.
	 * 
	 * @return true if push notifications should be enabled; false if they should not be enabled
	 * 
	 * @see #setPushNotificationsEnabled(boolean)
	 */
	public boolean getPushNotificationsEnabled() {
		return !Preferences.getSharedPreferences().getBoolean(PREFERENCES_STORE + "pushNotificationsDisabled");
	}

	/**
	 * Sets whether push notifications are enabled or disabled. The preference is stored and, if parse has been
	 * initialized, the channel subscriptions are updated to match.
	 * 
	 * @param enabled
	 *            true if push notifications should be enabled; false to disable push notifications
	 * 
	 * @see #getPushNotificationsEnabled()
	 */
	public void setPushNotificationsEnabled(boolean enabled) {
		if (enabled != getPushNotificationsEnabled()) {
			Preferences.getSharedPreferences().set(PREFERENCES_STORE + "pushNotificationsDisabled", !enabled);

			subscribeOrUnsubscribe();
		}
	}

	private Dictionary getParseConfigDict() {
		Dictionary config = Sauron.getConfig();
		if (config == null) {
			config = Dictionary.EMPTY_DICTIONARY;
		}
		Dictionary configServices = config.getDictionary("services", true);
		return configServices.getDictionary("parse", true);
	}

	@SuppressWarnings("unused")
	private void doRegisterForPushNotifications(Notification ignored) {
		// The observer is removed first so that a later configuration reload does not run Parse
		// initialization a second time.
		NotificationCenter.getDefaultCenter().removeObserver(this, "SauronConfigurationLoadedNotification",
				null);

		// initialize parse if the configuration supplies its keys
		try {
			Dictionary parseConfig = getParseConfigDict();
			String applicationID = parseConfig.getString("appID", "");
			String clientKey = parseConfig.getString("clientKey", "");
			// Without both keys Parse is never initialized. subscribeOrUnsubscribe then returns
			// early and registration never completes.
			if (applicationID.length() == 0 || clientKey.length() == 0) {
				return;
			}

			Parse.initialize(ConcreteApplication.getConcreteApplication().getApplication(), applicationID, clientKey);
			parseInitialized = true;
			// afterwards, subscribe to channel(s)
			subscribeOrUnsubscribe();
		} catch (Throwable t) {
			Log.tagE("InboxManager", "Error setting up parse subscription", t);
		}

	}

	/**
	 * This brings the actual subscriptions into line with the wanted set. When push is disabled
	 * the set is empty, so every channel is unsubscribed.
	 */
	private void subscribeOrUnsubscribe() {
		if (!parseInitialized) {
			return;
		}
		Dictionary configDict = getParseConfigDict();
		List<?> configChannels = configDict.getList("channels");
		if (configChannels == null) {
			configChannels = new ArrayList<String>();
		}
		Set<String> channels = new HashSet<String>();

		if (getPushNotificationsEnabled()) {
			// add notifications requested by app listed in config file
			for (Object channelObj : configChannels) {
				if (channelObj instanceof String) {
					channels.add((String) channelObj);
				}
			}
			// also subscribe to "global" channel
			channels.add("");
		}

		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		Application androidApp = app.getApplication();

		// unsubscribe from any channels not in this set
		Set<String> actuallySubscribed = PushService.getSubscriptions(androidApp);
		Set<String> toRemove = new HashSet<String>(actuallySubscribed);
		toRemove.removeAll(channels);
		for (String unsubscribeTarget : toRemove) {
			PushService.unsubscribe(androidApp, unsubscribeTarget);
		}

		// subscribe to channels in this set
		for (String subscribeTarget : channels) {
			PushService.subscribe(androidApp, subscribeTarget, app.getClass());
		}
		PushService.setDefaultPushCallback(androidApp, ConcreteApplication.getConcreteApplication().getClass());

		ParseObject installation = ParseInstallation.getCurrentInstallation();
		// add the server parameters (app version, device ID, etc.) to the installation
		Map<String, String> params = AppInstanceInfo.getParametersForServer(true, false);
		for (String key : params.keySet()) {
			if (key.equals("deviceUID")) {
				continue; // we'll set this to getUserID instead
			}
			// Server parameters get an "S_" prefix. For example, a value "42" is stored as the
			// integer 42, while "1.2" is stored as a string.
			String parseKey = "S_" + key;
			String value = params.get(key);

			// store numeric values as integers, everything else as strings
			try {
				int intValue = Integer.parseInt(value);
				installation.put(parseKey, intValue);
			} catch (NumberFormatException nfe) {
				installation.put(parseKey, value);
			}
		}

		installation.put("deviceUID", ConcreteApplication.getConcreteApplication().getUserID());
		installation.saveEventually();

		parseFullyRegistered = true;
		NotificationCenter.getDefaultCenter().postNotification(PARSE_REGISTRATION_COMPLETE_NOTIFICATION, this);
	}
}
