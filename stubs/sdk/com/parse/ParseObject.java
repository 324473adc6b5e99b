// Stand-in for the Parse SDK's ParseObject: keeps its values; saving goes nowhere.
package com.parse;

import java.util.HashMap;
import java.util.Map;

public class ParseObject {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void put(String key, Object value) { values.put(key, value); }
	public void saveEventually() { android.util.Log.d("ParseObject", "saved " + values); }
}
