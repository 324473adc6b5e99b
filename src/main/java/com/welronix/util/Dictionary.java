/*
 * Stores a String-keyed property-list map and reads it through typed getters that delegate each
 * conversion to PropertyListFetcher. storage holds the entries, and every Map method and putter
 * goes straight to it. Dictionaries read from resources or files come from PropertyList through
 * readDictionary, which closes the stream. Nested Map values are wrapped without copying, so
 * changes through a child reach the parent's data. getMergedDictionary layers an overrides
 * dictionary over this one through a custom AbstractMap.
 */
package com.welronix.util;

import com.welronix.system.ResourceLoader;
import com.welronix.ui.Font;
import com.welronix.ui.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Map from String keys to property-list values (String, Number, Boolean, Date, byte[], List,
 * Dictionary) with typed getters and putters.
 *
 * Getters take a plain key (dots are part of the key). getChildDictionary and getValueForKeyPath
 * take a key path "a.b.c" that walks nested dictionaries. getX(key) returns 0/false/null when the
 * key is absent or its value cannot be converted; getX(key, def) returns def then. The conversions
 * are those of PropertyListFetcher (numbers from any Number or numeric String; Point, Size, Rect,
 * Insets and RGBAColor from "{...}" strings, number lists or dictionaries; see there). Geometry
 * getters return a new object on every call.
 */
public class Dictionary implements Map<String, Object> {
	/** An empty dictionary that cannot be changed; getDictionary(key, true) on it returns a new, unattached one. */
	public static final Dictionary EMPTY_DICTIONARY = new Dictionary(Collections.<String, Object>emptyMap());

	/** The live backing map; subclasses may replace it. */
	protected Map<String, Object> storage;

	/**
	 * Keeps insertion order, so keySet and toString list keys in the order they were put.
	 */
	public Dictionary() {
		this(new LinkedHashMap<String, Object>());
	}

	public Dictionary(int initialCapacity) {
		// Sized so initialCapacity entries stay under the default 0.75 load factor: 6 gives 9, and
		// 9 × 0.75 = 6.75, which holds 6 entries without a resize.
		this(new LinkedHashMap<String, Object>(Math.max(initialCapacity, 1) * 4 / 3 + 1));
	}

	/** Wraps backingStorage without copying it: changes go through to that map. */
	protected Dictionary(Map<String, Object> backingStorage) {
		storage = backingStorage;
	}

	/** A shallow copy: a new map holding the same values. */
	public Dictionary(Dictionary other) {
		// Nested lists and dictionaries are shared with other, not copied.
		this(new LinkedHashMap<String, Object>(other.storage));
	}

	/** Wraps map without copying it (for Maps found inside a dictionary). */
	@SuppressWarnings("unchecked")
	static Dictionary wrap(Map<?, ?> map) {
		// A Map with non-String keys is wrapped as is, so reading its keys as Strings can fail
		// later.
		return map instanceof Dictionary ? (Dictionary) map : new Dictionary((Map<String, Object>) map);
	}

	/**
	 * Builds a dictionary from value, key, value, key... pairs (value first). Throws
	 * IllegalArgumentException for an odd count.
	 */
	public static Dictionary dictionaryWithObjectsAndKeys(Object... valuesAndKeys) {
		if (valuesAndKeys.length % 2 != 0) {
			throw new IllegalArgumentException("dictionaryWithObjectsAndKeys needs value, key pairs");
		}
		Dictionary result = new Dictionary(valuesAndKeys.length / 2);
		for (int i = 0; i < valuesAndKeys.length; i += 2) {
			// Each key is cast to String, so a non-String key throws ClassCastException; a
			// repeated key keeps the later value.
			result.storage.put((String) valuesAndKeys[i + 1], valuesAndKeys[i]);
		}
		return result;
	}

	/**
	 * Reads the property list resource (a Layout resource name or a remote URL, through
	 * ResourceLoader). Null when it is missing, unreadable or its root is not a dictionary.
	 */
	public static Dictionary getDictionaryNamed(String resourceName) {
		try {
			// Any exception, including a missing resource or a parse error, is logged and turned
			// into null.
			return readDictionary(ResourceLoader.getInstance().loadResourceNamed(resourceName));
		} catch (Exception e) {
			Log.w("Could not read dictionary %s: %s", resourceName, e);
			return null;
		}
	}

	/** Reads the property list file; null when it is unreadable or its root is not a dictionary. */
	public static Dictionary getDictionaryWithContentsOfFile(File file) {
		try {
			// The stream opened here is closed by readDictionary's finally block.
			return readDictionary(new FileInputStream(file));
		} catch (Exception e) {
			Log.w("Could not read dictionary %s: %s", file, e);
			return null;
		}
	}

	private static Dictionary readDictionary(InputStream in) throws Exception {
		// A loader that returns no stream gives null, not an exception.
		if (in == null) {
			return null;
		}
		try {
			Object root = new PropertyList(in).getRootObject();
			return root instanceof Dictionary ? (Dictionary) root : null;
		} finally {
			// Closes the stream on success and on a parse failure alike.
			in.close();
		}
	}

	/** The live backing map. */
	public Map<String, Object> getStorage() {
		return storage;
	}

	/**
	 * A live view of this dictionary with overrides on top: reads find a key in overrides first,
	 * then here; writes and removals go to overrides.
	 */
	public Dictionary getMergedDictionary(final Dictionary overrides) {
		final Dictionary defaults = this;
		return new Dictionary(new AbstractMap<String, Object>() {
			@Override
			public Object get(Object key) {
				// Checks containsKey rather than get, so a key overridden with null hides the
				// default value.
				return overrides.containsKey(key) ? overrides.get(key) : defaults.get(key);
			}

			@Override
			public boolean containsKey(Object key) {
				return overrides.containsKey(key) || defaults.containsKey(key);
			}

			@Override
			public Object put(String key, Object value) {
				Object old = get(key);
				overrides.put(key, value);
				return old;
			}

			@Override
			public Object remove(Object key) {
				// Removes only the override, so a default value under that key shows through
				// again.
				return overrides.remove(key);
			}

			@Override
			public Set<Map.Entry<String, Object>> entrySet() {
				// Keys come in the order of defaults first, then keys found only in overrides; the
				// set is rebuilt on each call.
				Set<String> keys = new LinkedHashSet<String>(defaults.keySet());
				keys.addAll(overrides.keySet());
				Set<Map.Entry<String, Object>> entries = new LinkedHashSet<Map.Entry<String, Object>>();
				for (String key : keys) {
					// Immutable entries: setValue on them throws, so changes must go through put.
					entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(key, get(key)));
				}
				return entries;
			}
		});
	}

	// ---- typed getters

	public Object getObject(String key) {
		return storage.get(key);
	}

	public String getString(String key) {
		return getString(key, null);
	}

	public String getString(String key, String def) {
		return PropertyListFetcher.convertToString(storage.get(key), def);
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	public int getInt(String key, int def) {
		return PropertyListFetcher.convertToInt(storage.get(key), def);
	}

	public long getLong(String key) {
		return getLong(key, 0);
	}

	public long getLong(String key, long def) {
		return PropertyListFetcher.convertToLong(storage.get(key), def);
	}

	public float getFloat(String key) {
		return getFloat(key, 0);
	}

	public float getFloat(String key, float def) {
		return PropertyListFetcher.convertToFloat(storage.get(key), def);
	}

	public double getDouble(String key) {
		return getDouble(key, 0);
	}

	public double getDouble(String key, double def) {
		return PropertyListFetcher.convertToDouble(storage.get(key), def);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		return PropertyListFetcher.convertToBoolean(storage.get(key), def);
	}

	public Date getDate(String key) {
		return getDate(key, null);
	}

	public Date getDate(String key, Date def) {
		return PropertyListFetcher.convertToDate(storage.get(key), def);
	}

	/** The byte[] stored under key, or null. */
	public byte[] getData(String key) {
		Object value = storage.get(key);
		// Any other value type, such as a String, gives null here rather than being converted.
		return value instanceof byte[] ? (byte[]) value : null;
	}

	/** The List stored under key (the stored list itself, not a copy), or null. */
	public <T> List<T> getList(String key) {
		return getList(key, null);
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> getList(String key, List<T> def) {
		Object value = storage.get(key);
		// A value of any other type gives def, not an exception.
		return value instanceof List ? (List<T>) value : def;
	}

	/**
	 * The dictionary stored under key, or null when the key is absent. A plain Map value is
	 * wrapped (changes go through to it); any other value throws ClassCastException.
	 */
	public Dictionary getDictionary(String key) {
		return getDictionary(key, false);
	}

	/** Like getDictionary(key), but with create an absent key gets a new empty Dictionary. */
	public Dictionary getDictionary(String key, boolean create) {
		Object value = storage.get(key);
		if (value == null) {
			if (!create) {
				return null;
			}
			Dictionary child = new Dictionary();
			// EMPTY_DICTIONARY wraps an unmodifiable empty map, where put would throw, so its new
			// child is returned without being stored.
			if (this != EMPTY_DICTIONARY) {
				storage.put(key, child);
			}
			return child;
		}
		// A stored value that is not a Map throws ClassCastException here.
		return wrap((Map<?, ?>) value);
	}

	/** Walks the dotted keyPath through nested dictionaries with getDictionary(step, create). */
	public Dictionary getChildDictionary(String keyPath, boolean create) {
		Dictionary d = this;
		// "a.b.c" gives steps a, b and c; with create, each missing step is added as a new
		// dictionary.
		for (String step : keyPath.split("\\.")) {
			d = d.getDictionary(step, create);
			if (d == null) {
				return null;
			}
		}
		return d;
	}

	/** The raw value at the dotted keyPath, or null if any step is missing or not a dictionary. */
	public Object getValueForKeyPath(String keyPath) {
		// "a.b.c" looks up key c in the dictionary at "a.b"; with no dot, dot is -1 and the whole
		// path is the key.
		int dot = keyPath.lastIndexOf('.');
		Dictionary parent = this;
		if (dot >= 0) {
			try {
				parent = getChildDictionary(keyPath.substring(0, dot), false);
			} catch (ClassCastException e) {
				return null;
			}
			if (parent == null) {
				return null;
			}
		}
		return parent.get(keyPath.substring(dot + 1));
	}

	public Point getPoint(String key) {
		return getPoint(key, null);
	}

	public Point getPoint(String key, Point def) {
		return PropertyListFetcher.convertToPoint(storage.get(key), def);
	}

	public Point getPoint(String key, float defX, float defY) {
		// Converts the value with the given defaults used for a missing or unconvertible value,
		// keeping them separate from a default Point.
		return PropertyListFetcher.convertToPoint(storage.get(key), defX, defY);
	}

	public Size getSize(String key) {
		return getSize(key, null);
	}

	public Size getSize(String key, Size def) {
		return PropertyListFetcher.convertToSize(storage.get(key), def);
	}

	public Rect getRect(String key) {
		return PropertyListFetcher.convertToRect(storage.get(key), null);
	}

	public Insets getInsets(String key) {
		return PropertyListFetcher.convertToInsets(storage.get(key), null);
	}

	public RGBAColor getColor(String key) {
		return PropertyListFetcher.convertToColor(storage.get(key), null);
	}

	public RGBAColor getColor(String key, float r, float g, float b, float a) {
		RGBAColor c = PropertyListFetcher.convertToColor(storage.get(key), null);
		// The fallback colour is a new object on each call.
		return c != null ? c : new RGBAColor(r, g, b, a);
	}

	/**
	 * The font described under key: a dictionary {face = "Name"; size = 12;} or a string
	 * "Name@12", loaded with Font.getFont(face, size, false). Null when absent.
	 */
	public Font getFont(String key) {
		Object value = storage.get(key);
		String face;
		float size;
		if (value instanceof Map) {
			Dictionary d = wrap((Map<?, ?>) value);
			face = d.getString("face");
			size = d.getFloat("size");
		} else if (value instanceof String && ((String) value).indexOf('@') >= 0) {
			String s = (String) value;
			// The last '@' splits the string, so "Body@12" gives face "Body" and size 12; a size
			// part that is not a number gives 0.
			face = s.substring(0, s.lastIndexOf('@')).trim();
			size = PropertyListFetcher.convertToFloat(s.substring(s.lastIndexOf('@') + 1), 0);
		} else {
			return null;
		}
		// A dictionary without a face string gives null rather than a font.
		return face == null ? null : Font.getFont(face, size, false);
	}

	/** The image whose common name is stored under key (Image.getImage), or null when absent. */
	public Image getImage(String key) {
		String name = getString(key);
		// The name goes through getString, so a non-String value is converted first.
		return name == null ? null : Image.getImage(name);
	}

	// ---- typed putters

	public void putObject(String key, Object value) {
		storage.put(key, value);
	}

	public void putString(String key, String value) {
		storage.put(key, value);
	}

	public void putInt(String key, int value) {
		// Values are stored boxed, so getInt and getObject see an Integer.
		storage.put(key, Integer.valueOf(value));
	}

	public void putLong(String key, long value) {
		storage.put(key, Long.valueOf(value));
	}

	public void putFloat(String key, float value) {
		storage.put(key, Float.valueOf(value));
	}

	public void putDouble(String key, double value) {
		storage.put(key, Double.valueOf(value));
	}

	public void putBoolean(String key, boolean value) {
		storage.put(key, Boolean.valueOf(value));
	}

	public void putDate(String key, Date value) {
		storage.put(key, value);
	}

	public void putList(String key, List<?> value) {
		storage.put(key, value);
	}

	public void putDictionary(String key, Dictionary value) {
		storage.put(key, value);
	}

	// ---- Map

	public int size() {
		return storage.size();
	}

	public boolean isEmpty() {
		return storage.isEmpty();
	}

	public boolean containsKey(Object key) {
		return storage.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return storage.containsValue(value);
	}

	public Object get(Object key) {
		return storage.get(key);
	}

	public Object put(String key, Object value) {
		return storage.put(key, value);
	}

	public Object remove(Object key) {
		return storage.remove(key);
	}

	public void putAll(Map<? extends String, ? extends Object> map) {
		storage.putAll(map);
	}

	public void clear() {
		storage.clear();
	}

	public Set<String> keySet() {
		return storage.keySet();
	}

	public Collection<Object> values() {
		return storage.values();
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		return storage.entrySet();
	}

	@Override
	public boolean equals(Object o) {
		// Compares storage with any Map, so a Dictionary equals a plain map with the same entries.
		return o == this || (o instanceof Map && storage.equals(o));
	}

	@Override
	public int hashCode() {
		// Matches equals, since both use the storage map's rules.
		return storage.hashCode();
	}

	@Override
	public String toString() {
		return storage.toString();
	}
}
