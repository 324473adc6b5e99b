package com.welronix.system;

import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;
import com.welronix.util.WeakValueHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *	Preferences is a system-level key-value store that is automatically 
 *	persisted through application restarts.
 *
 *	<p>The most common use case for Preferences is storing properties from 
 *	a game so the player doesn't have to restart in order to play. Preferences 
 *	provides a convenient way to store user preferences, since it abstracts 
 *	the details of persistent storage, and ensures that preferences are updated 
 *	in a thread-safe way.
 *
 *	<p>Example: Keeping track of a user's high score in a game.
 *	<pre><code>	Preferences preferences = Preferences.getSharedPreferences();
 *	preferences.setDefault("highscore", 0);
 *	int previousHighScore = preferences.getInt("highscore");
 *	int score = ...;
 *	if (score>previousHighScore) preferences.set("highscore", score);
 *	</code></pre>
 *
 *	Modified preferences are automatically written out to persistent storage 
 *	before the application pauses.
 * 
 *	<p>Preferences exposes itself to the rest of the application through a 
 *	NotificationCenter notification -- PREFERENCES_CHANGED_NOTIFICATION -- 
 * 	packaged along with the key and the new and old values.
 * 
 *	@see com.welronix.util.NotificationCenter 
 */
public class Preferences {
	/**
	 *	Notification name (value "PreferencesChangedNotification"), posted when 
	 *	a preference is changed.
	 */
	public static final String PREFERENCES_CHANGED_NOTIFICATION = "PreferencesChangedNotification";
	private static final String SHARED_PREFERENCES_STORE_NAME = "Preferences";
	
	/**
	 * Instances are cached by store name with weak values, so a store with no outside references
	 * can be dropped and later read back from the Store.
	 */
	private static WeakValueHashMap<String, Preferences> preferences = new WeakValueHashMap<String, Preferences>();
	/**
	 * Guarded by its own monitor; holds every instance with unsaved changes until savePreferences
	 * writes it out.
	 */
	private static HashSet<Preferences> dirtyPreferences = new HashSet<Preferences>();
	private static Preferences sharedPreferences = null;
	
	private Dictionary defaults, customized, current;
	private String storeName;
	
	static {
		ConcreteApplication application = ConcreteApplication.getConcreteApplication();
		if (application != null) {
			// Registered with Integer.MAX_VALUE as its ordering value. It copies the dirty set
			// under the lock, then saves outside that loop's lock, so a save that removes an entry
			// does not change the set being iterated.
			application.runBeforePause(new Runnable() {
				@Override
				public void run() {
					Preferences[] preferences;
					synchronized (dirtyPreferences) {
						preferences = dirtyPreferences.toArray(new Preferences[dirtyPreferences.size()]);
					}
					for (Preferences pref : preferences) {
						pref.savePreferences();
					}
				}
			}, Integer.MAX_VALUE);
		}
	}
	
	private Preferences() {
		defaults = new Dictionary();
		customized = new Dictionary();
		// current is a merged view of defaults and customized. A customized value hides the
		// default with the same key, and every getter reads through this view.
		current = defaults.getMergedDictionary(customized);
	}
	
	private Preferences(byte[] data) throws IOException {
		defaults = new Dictionary();
		PropertyList list = new PropertyList(data);
		Object rootObject = list.getRootObject();
		// A stored root that is not a dictionary is dropped and the store starts empty.
		if (rootObject instanceof Dictionary) {
			customized = (Dictionary)rootObject;
		} else {
			customized = new Dictionary();
		}
		current = defaults.getMergedDictionary(customized);
	}
	
	/**
	 *	Retrieve a named persistent store.
	 *
	 *	<p>In general, applications will only need to use shared preferences 
	 *	so that all of the preferences are neatly segregated into one file. 
	 *	However, this method is made available in order to allow applications 
	 *	to store preferences in other named stores independent of the 
	 *	shared preferences store.
	 *
	 *	@param name the name of the persistent store to retrieve
	 *	@return      Preferences object contained in the specified 
	 *				store. Creates one if one does not currently exist. 
	 */
	public static Preferences getPreferences(String name) {
		synchronized (preferences) {
			Preferences result = preferences.get(name);
			if (result == null) {
				// A missing store falls back to upgradeFromPreviousFramework. Unreadable data is
				// logged and replaced by an empty instance, so this method does not return null
				// from these paths.
				byte[] data = Store.readData(name);
				if (data == null) {
					data = Store.upgradeFromPreviousFramework(name);
				}
				if (data != null) {
					try {
						result = new Preferences(data);
					} catch (IOException e) {
						Log.tagE("Preferences", "Error loading preferences", e);
					}
				}
				if (result == null) {
					result = new Preferences();
				}
				result.storeName = name;
				preferences.put(name, result);
			}
			return result;
		}
	}
	
	/**
	 *	Retrieve application-level Preferences instance
	 *	@return Preferences instance used to read/write preferences from 
	 *	persistent storage that is shared across the application
	 */
	public static Preferences getSharedPreferences() {
		// Not synchronized; two first calls at once both go through getPreferences, whose lock and
		// cache give them the same instance while it is still referenced.
		if (sharedPreferences == null) {
			sharedPreferences = getPreferences(SHARED_PREFERENCES_STORE_NAME);
		}
		return sharedPreferences;
	}

	/**
	 * Clears the customized values and writes null for the store under the instance's lock, but
	 * leaves the instance's dirty entry as it was.
	 */
	static void deleteSharedPreferences() {
		if (sharedPreferences != null) {
			synchronized (sharedPreferences) {
				sharedPreferences.customized.clear();
				Store.writeData(null, SHARED_PREFERENCES_STORE_NAME);
			}
		}
	}
	
	/**
	 *	Retrieve the name of the persistent store backing the Preferences object
	 *	@return name of persistent store
	 */
	public String getStoreName() {
		return storeName;
	}
	
	/**
	 *	Save preferences to persistent storage.
	 *
	 *	<p>If this object has unsaved changes, the customized preferences 
	 *	are written to its persistent store.
	 */
	public synchronized void savePreferences() {
		synchronized (dirtyPreferences) {
			if (dirtyPreferences.contains(this)) {
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// Only customized values are written; defaults must be set again with
					// setDefault after every load.
					PropertyListWriter.writeObjectToStream(customized, os);
					Store.writeData(os.toByteArray(), storeName);
					dirtyPreferences.remove(this);
				} catch (IOException e) {
					Log.tagW("Preferences", "Error saving preferences", e);
				}
			}
		}
	}
	
	private void notifyIfNecessary(String key, Object oldValue) {
		Object newValue = getObject(key);
		// Posts only when the effective value changes, comparing with equals and treating null as
		// its own value. Setting a key to the value it already has, or hiding a default with an
		// equal value, marks the store dirty but posts nothing.
		if ((newValue == null) != (oldValue == null) || (oldValue != null && !oldValue.equals(newValue))) {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("key", key);
			info.put("oldValue", oldValue);
			info.put("newValue", newValue);
			NotificationCenter.getDefaultCenter().postNotification(PREFERENCES_CHANGED_NOTIFICATION, this, info);
		}
	}
	
	/**
	 *	Update the boolean value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void set(String key, boolean value) {
		// Reads the old value before the write so the notification can carry both values.
		Object oldValue = getObject(key);
		customized.putBoolean(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	/**
	 *	Update the integer value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void set(String key, int value) {
		Object oldValue = getObject(key);
		customized.putInt(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	/**
	 *	Update the long value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void set(String key, long value) {
		Object oldValue = getObject(key);
		customized.putLong(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	/**
	 *	Update the double value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void set(String key, double value) {
		Object oldValue = getObject(key);
		customized.putDouble(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	/**
	 *	Update the string value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void set(String key, String value) {
		Object oldValue = getObject(key);
		customized.putString(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	/**
	 *	Update the date value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void set(String key, Date value) {
		Object oldValue = getObject(key);
		customized.putDate(key, value);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}

	/**
	 *	Update the default boolean value stored at the provided key.
	 *
	 *	<p>Updating a default value may result in a preference being 
	 *	changed.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void setDefault(String key, boolean value) {
		Object oldValue = getObject(key);
		// Defaults never mark the store dirty, because they are not persisted.
		defaults.putBoolean(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 *	Update the default integer value stored at the provided key.
	 *
	 *	<p>Updating a default value may result in a preference being 
	 *	changed.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void setDefault(String key, int value) {
		Object oldValue = getObject(key);
		defaults.putInt(key, value);
		notifyIfNecessary(key, oldValue);
	}

	/**
	 *	Update the default long value stored at the provided key.
	 *
	 *	<p>Updating a default value may result in a preference being 
	 *	changed.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void setDefault(String key, long value) {
		Object oldValue = getObject(key);
		defaults.putLong(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 *	Update the default double value stored at the provided key.
	 *
	 *	<p>Updating a default value may result in a preference being 
	 *	changed.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void setDefault(String key, double value) {
		Object oldValue = getObject(key);
		defaults.putDouble(key, value);
		notifyIfNecessary(key, oldValue);
	}

	/**
	 *	Update the default string value stored at the provided key.
	 *
	 *	<p>Updating a default value may result in a preference being 
	 *	changed.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void setDefault(String key, String value) {
		Object oldValue = getObject(key);
		defaults.putString(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 *	Update the default date value stored at the provided key.
	 *
	 *	<p>Updating a default value may result in a preference being 
	 *	changed.
	 *
	 *	@param key key where stored at which preference to be changed
	 *	@param value the new preference value
	 */
	public synchronized void setDefault(String key, Date value) {
		Object oldValue = getObject(key);
		defaults.putDate(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 *	Remove the customized preference stored at the provided key.
	 *
	 *	<p>A notification is posted if the effective value at key 
	 *	changes as a result.
	 *
	 *	@param key key at which the preference should be removed
	 */
	public synchronized void remove(String key) {
		Object oldValue = getObject(key);
		customized.remove(key);
		synchronized (dirtyPreferences) {
			dirtyPreferences.add(this);
		}
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 *	Removed all customized preferences.
	 *
	 *	<p>Removing a preference will result in a notification being 
	 *	posted for each preference key-values that are changed.  
	 *	Defaults are not removed.
	 */
	public synchronized void removeAll() {
		// Copies the map before clearing it so each removed key can be compared with its new
		// value, which may now come from a default.
		Map<String, Object> oldValues = new HashMap<String, Object>(customized.getStorage());
		customized.getStorage().clear();
		synchronized (dirtyPreferences) {						
			dirtyPreferences.add(this);
		}
		for (Map.Entry<String, Object> entry : oldValues.entrySet()) {
			notifyIfNecessary(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 *	Remove the default stored at the supplied key.
	 *
	 *	<p>A notification is posted only if the effective value at key 
	 *	changes as a result.
	 *
	 *	@param key key at which the default to be deleted is stored
	 */
	public synchronized void removeDefault(String key) {
		Object oldValue = getObject(key);
		defaults.remove(key);
		notifyIfNecessary(key, oldValue);
	}
	
	private Object getObject(String key) {
		return current.getObject(key);
	}
	
	/**
	 *	Retrieve the boolean value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be retrieved
	 */
	public synchronized boolean getBoolean(String key) {
		return current.getBoolean(key);
	}
	
	/**
	 *	Retrieve the int value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be retrieved
	 */
	public synchronized int getInt(String key) {
		return current.getInt(key);
	}
	
	/**
	 *	Retrieve the long value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be retrieved
	 */
	public synchronized long getLong(String key) {
		return current.getLong(key);
	}
	
	/**
	 *	Retrieve the double value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be retrieved
	 */
	public synchronized double getDouble(String key) {
		return current.getDouble(key);
	}
	
	/**
	 *	Retrieve the String value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be retrieved
	 */
	public synchronized String getString(String key) {
		return current.getString(key);
	}
	
	/**
	 *	Retrieve the Date value stored at the provided key.
	 *
	 *	@param key key where stored at which preference to be retrieved
	 */
	public synchronized Date getDate(String key) {
		return current.getDate(key);
	}
}
