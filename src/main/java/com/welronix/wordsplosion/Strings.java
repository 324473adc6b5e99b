package com.welronix.wordsplosion;

import com.welronix.system.StringFetcher;

import java.util.Collections;
import java.util.List;

/**
 * Looks up strings from the "strings" table.  A key with no entry is returned as-is.
 */
public class Strings {
	private static final StringFetcher messages = StringFetcher.getStringFetcher("strings");

	/**
	 * A key with no entry comes back as the key itself, so a missing string shows up on screen
	 * rather than as null.
	 */
	public static String getString(String key) {
		String ret = messages.getString(key);
		return ret != null ? ret : key;
	}

	public static List<String> getStringArray(String key) {
		// A missing list becomes a one-element list holding the key; callers always get a non-null
		// list.
		List<String> ret = messages.getStringList(key);
		if (ret == null) {
			ret = Collections.singletonList(key);
		}
		return ret;
	}

}
