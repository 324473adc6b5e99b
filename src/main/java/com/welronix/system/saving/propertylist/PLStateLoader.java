/*
 * Turns a parsed property list back into live objects. decodeObjectWithData parses the bytes,
 * checks the root, indexes every fully saved object by uid and then decodes the root. Each object
 * reads its keys through its own PLStateLoader, while one shared Decoding holds the uid index and
 * the registry of created objects that every loader of the pass consults. Nested savables are
 * built lazily, only when some initWithStateLoader asks for them through getSavable or a list
 * getter. A failure inside getSavable travels as the unchecked DecodingFailure and becomes a
 * StateSaverException again at the entry point or in instantiate.
 */
package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads back an object graph written by PLStateSaver. Each loader reads the keys of one saved
 * object; every PLSavable in the graph is created once, so shared references and cycles come back
 * as the same instances.
 * <p>
 * An object is created with its (PLStateLoader) constructor if it has one, else with its
 * no-argument constructor (the saved "_parent" is passed as the outer instance of a non-static
 * inner class). It is registered before initWithStateLoader runs, so references back to it
 * (Round to its Game) resolve to it. A PLSavable.Replaceable is asked for its replacementObject
 * instead of being initialized.
 */
public class PLStateLoader {
	/**
	 * Told about the steps of one decoding pass, and may substitute objects.
	 */
	public interface Delegate {
		/** Called last, after the root object is complete. */
		void didFinishDecoding(PLStateLoader loader) throws StateSaverException;

		/** Called when a Replaceable hands back its replacement. */
		void willReplaceObject(PLStateLoader loader, PLSavable original, PLSavable replacement) throws StateSaverException;

		/** Called when the root object is complete, before didFinishDecoding. */
		void willFinishDecoding(PLStateLoader loader) throws StateSaverException;

		/**
		 * The saved class name is unknown or not a PLSavable: returns the class to use instead, or
		 * null (then cannotInstantiateObject is asked).
		 */
		Class<? extends PLSavable> cannotDecodeObject(PLStateLoader loader, String className) throws StateSaverException;

		/** No instance could be created for the class: returns an object to initialize instead, or null (fails). */
		PLSavable cannotInstantiateObject(PLStateLoader loader, String className) throws StateSaverException;

		/** Called for every decoded object: returns its substitute, or null to keep it. */
		PLSavable didDecodeObject(PLStateLoader loader, PLSavable object) throws StateSaverException;
	}

	/**
	 * Decodes the root object of data written by PLStateSaver.encodedDataWithRootObject.
	 * 
	 * @return The root object, or null if data is null
	 */
	public static PLSavable decodeObjectWithData(byte[] data) throws StateSaverException {
		if (data == null) {
			return null;
		}
		// Passes the whole array with no delegate, so no slice is copied.
		return decodeObjectWithData(data, 0, data.length, null);
	}

	/**
	 * Decodes the root object of length bytes of data from offset; delegate may be null.
	 */
	public static PLSavable decodeObjectWithData(byte[] data, int offset, int length, Delegate delegate) throws StateSaverException {
		if (data == null) {
			return null;
		}
		Object root;
		// Everything in this try, including an arraycopy with an offset or length outside data, is
		// reported as a StateSaverException.
		try {
			byte[] part = data;
			// PropertyList is given only an array, so a slice is copied out; for example, offset
			// 10 with length 50 copies bytes 10 to 59.
			if (offset != 0 || length != data.length) {
				part = new byte[length];
				System.arraycopy(data, offset, part, 0, length);
			}
			root = new PropertyList(part).getRootObject();
		} catch (Exception e) {
			throw new StateSaverException(e);
		}
		// The root must itself be a saved object, that is a map with a numeric _uid; a plain
		// dictionary or array at the root is rejected.
		if (!(root instanceof Map) || !(((Map<?, ?>) root).get(UID_KEY) instanceof Number)) {
			throw new StateSaverException("The data does not hold a saved object");
		}
		Map<?, ?> rootMap = (Map<?, ?>) root;
		// A missing _ver counts as 0; any other value is a format this loader does not read.
		if (PropertyListFetcher.convertToInt(rootMap.get("_ver"), 0) != 0) {
			throw new StateSaverException("Unknown saved data version " + rootMap.get("_ver"));
		}
		Decoding decoding = new Decoding(delegate);
		// Indexing the whole tree first lets decodeObject find an object's full copy even when a
		// reference to it is decoded before the map that holds it.
		decoding.index(root);
		try {
			// The root map has a _uid, so decodeValue goes through decodeObject, which only
			// returns PLSavables; that is why the cast holds.
			PLSavable result = (PLSavable) decoding.decodeValue(root);
			if (delegate != null) {
				// The loader handed to the finish callbacks reads the root object's keys.
				PLStateLoader rootLoader = new PLStateLoader(rootMap, decoding);
				delegate.willFinishDecoding(rootLoader);
				delegate.didFinishDecoding(rootLoader);
			}
			return result;
		} catch (DecodingFailure f) {
			throw f.failure;
		}
	}

	/**
	 * A map whose _uid is positive is indexed as a full copy; any numeric _uid, whatever its sign,
	 * resolves to an object by its absolute value.
	 */
	private static final String UID_KEY = "_uid";
	private static final String CLASS_KEY = "_class";
	/**
	 * Holds the outer instance of a non-static inner class.
	 */
	private static final String PARENT_KEY = "_parent";

	/** The saved keys of this loader's object. */
	private final Map<?, ?> storage;
	/**
	 * Shared by every loader of one decoding pass.
	 */
	private final Decoding decoding;

	private PLStateLoader(Map<?, ?> storage, Decoding decoding) {
		this.storage = storage;
		this.decoding = decoding;
	}

	/** The saved string, or null when absent. */
	public String getString(String key) {
		return PropertyListFetcher.convertToString(storage.get(key), null);
	}

	/** The saved int, or 0 when absent. */
	public int getInt(String key) {
		return PropertyListFetcher.convertToInt(storage.get(key), 0);
	}

	/** The saved float, or 0 when absent. */
	public float getFloat(String key) {
		return PropertyListFetcher.convertToFloat(storage.get(key), 0);
	}

	/** The saved double, or 0 when absent. */
	public double getDouble(String key) {
		return PropertyListFetcher.convertToDouble(storage.get(key), 0);
	}

	/** The saved boolean, or false when absent. */
	public boolean getBoolean(String key) {
		return PropertyListFetcher.convertToBoolean(storage.get(key), false);
	}

	/** The saved date, or null when absent. */
	public Date getDate(String key) {
		return PropertyListFetcher.convertToDate(storage.get(key), null);
	}

	/**
	 * The saved PLSavable (decoded on first use), or null when absent. A failure to decode it is
	 * thrown unchecked here and comes out of decodeObjectWithData as its StateSaverException.
	 */
	public PLSavable getSavable(String key) {
		Object value;
		try {
			// Decoding goes through the shared registry, so asking twice, or from two objects,
			// returns the same instance.
			value = decoding.decodeValue(storage.get(key));
		} catch (StateSaverException e) {
			throw new DecodingFailure(e);
		}
		// A saved value that is not a savable, such as a string or a list, yields null, the same
		// as an absent key.
		return value instanceof PLSavable ? (PLSavable) value : null;
	}

	/** The saved string; throws when absent. */
	public String getRequiredString(String key) throws StateSaverException {
		String value = getString(key);
		if (value == null) {
			throw new StateSaverException("Missing required string \"" + key + "\"");
		}
		return value;
	}

	/**
	 * The saved array or list with its elements decoded (numbers, strings, PLSavables, nested
	 * Lists and Dictionaries, nulls); throws when absent.
	 */
	public Object[] getRequiredArray(String key) throws StateSaverException {
		return getRequiredList(key).toArray();
	}

	/** Like getRequiredArray, as a new List. */
	@SuppressWarnings("unchecked")
	public <T> List<T> getRequiredList(String key) throws StateSaverException {
		// An absent key decodes to null, and a key holding anything but an array, such as a
		// string, fails the List check; both give the same error. Each call builds a new list, but
		// the savables in it are the shared instances.
		Object value = decoding.decodeValue(storage.get(key));
		if (!(value instanceof List)) {
			throw new StateSaverException("Missing required list \"" + key + "\"");
		}
		// Unchecked cast: element types are not checked, so a wrong T fails only when an element
		// is used.
		return (List<T>) value;
	}

	/**
	 * The Dictionary saved with PLStateSaver.putEncodedDictionary, keys unescaped and values
	 * decoded; null when absent.
	 */
	public Dictionary getSavedDictionary(String key) throws StateSaverException {
		Object value = storage.get(key);
		if (value == null) {
			return null;
		}
		// A map carrying _uid is a saved object, not a dictionary, so it is refused instead of
		// being decoded as one.
		if (!(value instanceof Map) || ((Map<?, ?>) value).containsKey(UID_KEY)) {
			throw new StateSaverException("\"" + key + "\" does not hold a dictionary");
		}
		return decoding.decodeDictionary((Map<?, ?>) value);
	}

	/** Carries a StateSaverException out of getSavable, which declares none. */
	private static class DecodingFailure extends RuntimeException {
		final StateSaverException failure;

		DecodingFailure(StateSaverException failure) {
			super(failure);
			this.failure = failure;
		}
	}

	/**
	 * The state of one decodeObjectWithData call: the saved maps of all objects by uid, and the
	 * objects decoded so far.
	 */
	private static class Decoding {
		private final Delegate delegate;
		/**
		 * Full copies by uid, filled once by index before any decoding.
		 */
		private final Map<Integer, Map<?, ?>> savedObjects = new HashMap<Integer, Map<?, ?>>();
		/**
		 * Created objects by uid; a key mapped to null marks an object that is still being
		 * constructed or replaced.
		 */
		private final Map<Integer, PLSavable> decodedObjects = new HashMap<Integer, PLSavable>();

		Decoding(Delegate delegate) {
			this.delegate = delegate;
		}

		/**
		 * Finds every object written in full (positive uid) anywhere in the tree. Maps are
		 * hash-ordered, so a reference can be read before the full copy it points to.
		 */
		void index(Object value) {
			if (value instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) value;
				Object uid = map.get(UID_KEY);
				// Only positive uids are indexed, but the walk still descends into maps with zero
				// or negative uids.
				if (uid instanceof Number && ((Number) uid).intValue() > 0) {
					savedObjects.put(((Number) uid).intValue(), map);
				}
				for (Object child : map.values()) {
					index(child);
				}
			} else if (value instanceof List) {
				for (Object child : (List<?>) value) {
					index(child);
				}
			}
		}

		/** Turns a saved value into its loaded form. */
		Object decodeValue(Object value) throws StateSaverException {
			if (value instanceof Map) {
				Map<?, ?> map = (Map<?, ?>) value;
				Object uid = map.get(UID_KEY);
				if (uid instanceof Number) {
					// The sign is dropped, so uids 5 and -5 both resolve to object 5.
					return decodeObject(Math.abs(((Number) uid).intValue()));
				}
				// A map without a numeric _uid is a plain dictionary.
				return decodeDictionary(map);
			}
			if (value instanceof List) {
				List<?> list = (List<?>) value;
				List<Object> result = new ArrayList<Object>(list.size());
				for (Object element : list) {
					// PropertyListWriter writes a null element as an empty dictionary.
					boolean isNull = element == null || (element instanceof Map && ((Map<?, ?>) element).isEmpty());
					// An empty map inside a list therefore always comes back as null, never as an
					// empty Dictionary; outside lists, an empty map decodes to an empty
					// Dictionary.
					result.add(isNull ? null : decodeValue(element));
				}
				return result;
			}
			// Anything else, including null, is returned as parsed.
			return value;
		}

		/** Reverses PLStateSaver's key escaping ("x_uid" was saved as "_x_uid"). */
		Dictionary decodeDictionary(Map<?, ?> map) throws StateSaverException {
			Dictionary result = new Dictionary(map.size());
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				String key = String.valueOf(entry.getKey());
				// Only keys that both start with '_' and end in '_uid' lose their first character:
				// '__uid' becomes '_uid' and '_a_uid' becomes 'a_uid', while 'a_uid' and '_x' stay
				// as they are.
				if (key.endsWith("_uid") && key.startsWith("_")) {
					key = key.substring(1);
				}
				// Values are decoded recursively, so nested savables resolve through the registry.
				result.put(key, decodeValue(entry.getValue()));
			}
			return result;
		}

		PLSavable decodeObject(int uid) throws StateSaverException {
			// A registered uid returns the existing instance; this is what brings shared
			// references and cycles back as one object.
			if (decodedObjects.containsKey(uid)) {
				PLSavable object = decodedObjects.get(uid);
				// Null here is the under-construction mark set further down.
				if (object == null) {
					throw new StateSaverException("Object " + uid + " is referred to while it is being created or replaced");
				}
				return object;
			}
			Map<?, ?> map = savedObjects.get(uid);
			if (map == null) {
				throw new StateSaverException("No saved object with uid " + uid);
			}
			PLStateLoader loader = new PLStateLoader(map, this);
			String className = PropertyListFetcher.convertToString(map.get(CLASS_KEY), null);
			Class<?> type = null;
			try {
				// Loads and initializes the class through this class's loader. Any failure,
				// including a missing _class (a null name makes forName throw), leaves type null
				// and falls through to the delegate.
				type = Class.forName(className, true, PLStateLoader.class.getClassLoader());
			} catch (Exception e) {
			}
			if ((type == null || !PLSavable.class.isAssignableFrom(type)) && delegate != null) {
				// The delegate's answer is used as it is. If it is null or still not a savable, no
				// constructor is tried and cannotInstantiateObject is asked next.
				type = delegate.cannotDecodeObject(loader, className);
			}
			// Marked as under construction, so a constructor that reaches back to this object fails
			// instead of recursing.
			decodedObjects.put(uid, null);
			PLSavable object = null;
			if (type != null && PLSavable.class.isAssignableFrom(type)) {
				object = instantiate(type, map, loader);
			}
			if (object == null && delegate != null) {
				object = delegate.cannotInstantiateObject(loader, className);
			}
			// Reached without a delegate, or when instantiation and both delegate calls all give
			// null.
			if (object == null) {
				throw new StateSaverException("Cannot instantiate class " + className);
			}
			if (object instanceof PLSavable.Replaceable) {
				// replacementObject runs while the uid is still marked null, so it may read keys,
				// but a reference back to this uid fails.
				PLSavable replacement = ((PLSavable.Replaceable) object).replacementObject(loader);
				if (delegate != null) {
					delegate.willReplaceObject(loader, object, replacement);
				}
				object = replacement;
				// Registered only after replacement; the replacement is not given
				// initWithStateLoader.
				decodedObjects.put(uid, object);
			} else {
				// Registered before initWithStateLoader so that objects it decodes can refer back
				// to it, for example a child whose parent key points at this uid.
				decodedObjects.put(uid, object);
				object.initWithStateLoader(loader);
			}
			if (delegate != null) {
				PLSavable substitute = delegate.didDecodeObject(loader, object);
				// A substitute replaces the registry entry for later lookups, but objects that
				// took the first instance during its initialization keep that one.
				if (substitute != null) {
					object = substitute;
					decodedObjects.put(uid, object);
				}
			}
			return object;
		}

		/**
		 * Calls the (PLStateLoader) or no-argument constructor, with the outer instance first for
		 * a non-static inner class. Null when there is no such constructor or it fails.
		 */
		private PLSavable instantiate(Class<?> type, Map<?, ?> map, PLStateLoader loader) throws StateSaverException {
			// Abstract classes cannot be constructed; returning null sends the caller on to
			// cannotInstantiateObject.
			if (Modifier.isAbstract(type.getModifiers())) {
				return null;
			}
			Object outer = null;
			Class<?> outerType = null;
			// Member classes that are not static take their enclosing instance as a hidden first
			// constructor argument.
			if (type.isMemberClass() && !Modifier.isStatic(type.getModifiers())) {
				outerType = type.getDeclaringClass();
				// Decoding _parent may build the outer object now if it has not been created yet.
				outer = decodeValue(map.get(PARENT_KEY));
				if (outer == null) {
					throw new StateSaverException("No outer instance saved for inner class " + type.getName());
				}
			}
			// When a class declares both, the (PLStateLoader) constructor wins over the
			// no-argument one.
			Constructor<?> constructor = findConstructor(type, outerType, true);
			boolean withLoader = constructor != null;
			if (constructor == null) {
				constructor = findConstructor(type, outerType, false);
			}
			if (constructor == null) {
				return null;
			}
			// The arguments follow findConstructor's parameter order: outer instance first, then
			// loader.
			List<Object> args = new ArrayList<Object>(2);
			if (outerType != null) {
				args.add(outer);
			}
			if (withLoader) {
				args.add(loader);
			}
			try {
				// setAccessible lets private and package-private constructors be used.
				constructor.setAccessible(true);
				return (PLSavable) constructor.newInstance(args.toArray());
			} catch (InvocationTargetException e) {
				// A decoding failure raised inside the constructor by getSavable is passed on as
				// the real error, instead of being logged as a failed constructor.
				if (e.getCause() instanceof DecodingFailure) {
					throw ((DecodingFailure) e.getCause()).failure;
				}
				Log.tagW("PLStateLoader", "Constructor of %s failed: %s", type.getName(), e.getCause());
				// Any other constructor exception is logged and treated as no instance, so the
				// delegate gets its chance.
				return null;
			} catch (Exception e) {
				// Also reached when the decoded outer instance is not of the declaring class's
				// type, because newInstance then rejects the argument.
				Log.tagW("PLStateLoader", "Cannot construct %s: %s", type.getName(), e);
				return null;
			}
		}

		private static Constructor<?> findConstructor(Class<?> type, Class<?> outerType, boolean withLoader) {
			List<Class<?>> params = new ArrayList<Class<?>>(2);
			if (outerType != null) {
				params.add(outerType);
			}
			if (withLoader) {
				params.add(PLStateLoader.class);
			}
			try {
				// getDeclaredConstructor finds constructors of any access, but only those declared
				// by this exact class.
				return type.getDeclaredConstructor(params.toArray(new Class<?>[params.size()]));
			} catch (NoSuchMethodException e) {
				return null;
			}
		}
	}
}
