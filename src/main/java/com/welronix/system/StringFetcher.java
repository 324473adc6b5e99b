/*
 * getStringFetcher() caches one fetcher per table name in a static map, guarded by the class
 * monitor that initStatics() also uses when it empties the cache. A fetcher restored through
 * initWithStateLoader() carries its own table and is not entered in that cache.
 */
package com.welronix.system;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A named table of user-visible strings. The table "name" is the property-list resource
 * "name.plist" (a Layout file map name, read through ResourceLoader): a dictionary from key to a
 * string, or to an array of strings for getStringList. Saving a fetcher stores its whole table, so
 * a loaded copy works without the resource (the crash reporter's process).
 */
public class StringFetcher implements PLSavable {
	private static Map<String, StringFetcher> fetchers = new HashMap<String, StringFetcher>();

	private String tableName;
	private Dictionary table;

	public static void initStatics() {
		synchronized (StringFetcher.class) {
			// Replaces the map rather than clearing it, so later lookups load every table afresh.
			fetchers = new HashMap<String, StringFetcher>();
		}
	}

	/**
	 * The fetcher for the named table, loaded once. A missing or unreadable table gives a fetcher
	 * that has no strings.
	 */
	public static synchronized StringFetcher getStringFetcher(String tableName) {
		StringFetcher fetcher = fetchers.get(tableName);
		if (fetcher == null) {
			Dictionary table = Dictionary.getDictionaryNamed(tableName + ".plist");
			if (table == null) {
				Log.tagW("StringFetcher", "String table %s is missing or unreadable", tableName);
				// The empty table is cached like a real one, so a missing table is warned about
				// once per cache.
				table = new Dictionary();
			}
			fetcher = new StringFetcher(tableName, table);
			fetchers.put(tableName, fetcher);
		}
		return fetcher;
	}

	/** The language code of the device's locale, e.g. "en". */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	private StringFetcher(String tableName, Dictionary table) {
		this.tableName = tableName;
		this.table = table;
	}

	/**
	 * Leaves both fields unset; initWithStateLoader() is what fills them.
	 */
	private StringFetcher() {
	}

	/** The string for key, or null when the table has none. */
	public String getString(String key) {
		return table.getString(key);
	}

	/** The array of strings for key, or null when the table has none. */
	public List<String> getStringList(String key) {
		Object value = table.get(key);
		if (!(value instanceof List)) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (Object element : (List<?>) value) {
			// Each element is turned into text, so ["a", 2] gives ["a", "2"]; the list is a fresh
			// copy on each call.
			result.add(String.valueOf(element));
		}
		return result;
	}

	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putString("tableName", tableName);
		saver.putEncodedDictionary("table", table);
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		tableName = loader.getString("tableName");
		table = loader.getSavedDictionary("table");
		if (table == null) {
			// A saved state without a table still gives a usable fetcher with no strings.
			table = new Dictionary();
		}
	}
}
