package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Property-list encoder for an object graph: each PLSavable is written once in full and later
 * references become a map holding only its "_uid". All writes go through a write-once map, so any
 * key set twice in one saver throws.
 */
public abstract class PLStateSaver extends Dictionary {
	
	/**
	 * Encodes the object to an OutputStream as a property list. This should be used to save the entire state. Objects will be
	 * serialized as if all references to other objects are strong, unless a weak reference is specified with
	 * {@link #putSavableConditionalOn(String, PLSavable, PLSavable)}.
	 */
	public static void encodeRootObjectToStream (PLSavable savable, OutputStream stream) throws IOException, StateSaverException {
		new RootStateSaver(savable).write(stream);
	}
	
	/**
	 * Encodes the object to a byte array as a property list. This should be used to save the entire state. Objects will be
	 * serialized as if all references to other objects are strong, unless a weak reference is specified with
	 * {@link #putSavableConditionalOn(String, PLSavable, PLSavable)}.
	 * 
	 * @return The encoded data, or null if writing failed
	 */
	public static byte[] encodedDataWithRootObject (PLSavable savable) throws StateSaverException {
		return new RootStateSaver(savable).toByteArray();
	}

	private PLStateSaver() {
		// Backing storage rejects overwrites and removals, which catches a savable that saves two
		// values under one key, or a reserved key it also sets.
		super(new WriteOnceHashMap());
	}
	
	/**
	 * Saves a List into this object.  The list should contain only objects that are primitive type wrappers
	 * (Boolean, Byte, Short, Integer, Long, Float, Double), Strings, Dates, and/or PLSavables.  It can also contain 
	 * other Lists, object arrays and Dictionaries, but the elements in them are also subject to the same restrictions.
	 * @param key The key to store the List under
	 * @param list The List to store
	 */
	public void putEncodedList(String key, List<?> list) throws StateSaverException {
		if (list != null) super.putList(key, encodeList(list));
	}

	/**
	 * Like putEncodedList except will throw unchecked exceptions when there are problems. If you need direct access to
	 * those exceptions, use putEncodedList.
	 */
	@Deprecated public void putList (String key, List<?> list) {
		try {
			putEncodedList(key, list);
		} catch (StateSaverException e) {
			throw new RuntimeException(
					"An error occurred while encoding a List.  To catch this exception, use putEncodedList instead.", e);
		}
	}

	/**
	 * Saves a Dictionary into this object.  The dictionary should contain only objects that are primitive type wrappers
	 * (Boolean, Byte, Short, Integer, Long, Float, Double), Strings, Dates, byte arrays and/or PLSavables.  It can also
	 * contain Lists, object arrays and Dictionaries, but the elements in them are also subject to the same restrictions.
	 * @param key The key to associate with this group of data
	 * @param dict The Dictionary to store
	 */
	public void putEncodedDictionary(String key, Dictionary dict) throws StateSaverException {
		if (dict != null) super.putDictionary(key, encodeDictionary(dict));
	}

	/**
	 * Like putEncodedDictionary except will throw unchecked exceptions when there are problems. If you need direct access
	 * to those exceptions, use putEncodedDictionary.
	 */
	@Deprecated public void putDictionary (String key, Dictionary dict) {
		try {
			putEncodedDictionary(key, dict);
		} catch (StateSaverException e) {
			throw new RuntimeException(
					"An error occurred while encoding a Dictionary.  To catch this exception, use putEncodedDictionary instead.", e);
		}
	}
	
	/**
	 * Saves an array into this object.
	 * @param key The key to associate with this group of data
	 */
	public void putArray(String key, Object[] array) throws StateSaverException {
		if (array != null) super.putList(key, encodeObjectArray(array));
	}
    
    /**
     * Converts each element to a property-list-ready value. PLSavables become encoded maps or uid
     * references, nested containers are converted recursively, and nulls are kept in place.
     */
    private List<?> encodeList(List<?> list) throws StateSaverException {
		int size = list.size();
		List<Object> pls = new ArrayList<Object>(size);
		RootStateSaver rootSaver = getRootStateSaver();
		for (int i = 0; i < size; ++i) {
			Object thisObject = list.get(i);
			if (thisObject instanceof PLSavable) {
				pls.add(rootSaver.encodeObject((PLSavable) thisObject));
			} else
				if (!(thisObject instanceof Boolean) && !(thisObject instanceof Byte)
						&& !(thisObject instanceof Short) && !(thisObject instanceof Integer) && !(thisObject instanceof Long)
						&& !(thisObject instanceof Float) && !(thisObject instanceof Double)
						&& !(thisObject instanceof String) && !(thisObject instanceof Date)) {
					if (thisObject instanceof List) {
						pls.add(encodeList((List<?>) thisObject));
					} else if (thisObject instanceof Object[]) {
						pls.add(encodeObjectArray((Object[]) thisObject));
					} else if (thisObject instanceof Dictionary) {
						pls.add(encodeDictionary((Dictionary) thisObject));
					} else if (thisObject != null) {
						throw new IllegalArgumentException(
								"You cannot save objects that are not primitive type wrappers, " + "Strings, Dates, or PLSavables, but element "
										+ i + " of this vector is " + thisObject);
					} else {
						pls.add(null);
					}
				} else {
					pls.add(thisObject);
				}
		}
		return pls;
	}

	/**
	 * Same as encodeList, except byte arrays also pass through unchanged here.
	 */
	private List<Object> encodeObjectArray(Object[] objectArray) throws StateSaverException {
		List<Object> pls = new ArrayList<Object>(objectArray.length);
		RootStateSaver rootSaver = getRootStateSaver();

		for (int i = 0; i < objectArray.length; i++) {
			Object thisObject = objectArray[i];
			if (thisObject instanceof PLSavable) {
				pls.add(rootSaver.encodeObject((PLSavable) thisObject));
			} else
				if (!(thisObject instanceof Boolean) && !(thisObject instanceof Byte)
						&& !(thisObject instanceof Short) && !(thisObject instanceof Integer) && !(thisObject instanceof Long)
						&& !(thisObject instanceof Float) && !(thisObject instanceof Double)
						&& !(thisObject instanceof String) && !(thisObject instanceof Date) && !(thisObject instanceof byte[])) {
					if (thisObject instanceof List) {
						pls.add(encodeList((List<?>) thisObject));
					} else if (thisObject instanceof Object[]) {
						pls.add(encodeObjectArray((Object[]) thisObject));
					} else if (thisObject instanceof Dictionary) {
						pls.add(encodeDictionary((Dictionary) thisObject));
					} else if (thisObject != null) {
						throw new IllegalArgumentException(
								"You cannot save objects that are not primitive type wrappers, " + "Strings, Dates, or PLSavables, but element "
										+ i + " of this array is " + thisObject);
					} else {
						pls.add(null);
					}
				} else {
					pls.add(thisObject);
				}
		}
		return pls;
	}
	
	/**
	 * Copies into a new Dictionary with every key escaped, so a user key ending in "_uid" cannot
	 * collide with the encoder's own key.
	 */
	private Dictionary encodeDictionary(Dictionary dict) throws StateSaverException {		
		Dictionary dictionary = new Dictionary(dict.size());
		RootStateSaver rootSaver = getRootStateSaver();

		for (String key : dict.keySet()) {
			Object value = dict.get(key);
			
			if(value instanceof PLSavable){
				dictionary.put(escapeKey(key), (Object)rootSaver.encodeObject((PLSavable)value));
			}else
				if (!(value instanceof Boolean) && !(value instanceof Byte)
						&& !(value instanceof Short) && !(value instanceof Integer) && !(value instanceof Long)
						&& !(value instanceof Float) && !(value instanceof Double)
						&& !(value instanceof String) && !(value instanceof Date) && !(value instanceof byte[])) {
					
					if (value instanceof List) {
						dictionary.put(escapeKey(key), (Object)encodeList((List<?>) value));
					} else if (value instanceof Object[]) {
						dictionary.put(escapeKey(key), (Object)encodeObjectArray((Object[]) value));
					} else if (value instanceof Dictionary) {
						dictionary.put(escapeKey(key), (Object)encodeDictionary((Dictionary) value));
					} else if (value != null) {
						throw new IllegalArgumentException(
								"You cannot save objects that are not primitive type wrappers, " + "Strings, Dates, or PLSavables, but the value paired with " + key + " of this "
										+ "dictionary is " + value);
					} else {
						dictionary.put(escapeKey(key), null);
					}
				} else {
					dictionary.put(escapeKey(key), value);
				}
		}
		return dictionary;
	}
	
	/**
     * Keys ending with the literal string "_uid" would clash with the keys used by the encoder, so they are escaped.
     * 
     * @return If the key ends with "_uid", it returns the key prepended with an underscore.  If not, just returns the key. 
     */
    private String escapeKey(String key){
        // For example "item_uid" becomes "_item_uid". A key that is already escaped gains one more
        // underscore.
        if (key.endsWith("_uid")){
            // The key has to be modified because the encoder uses _uid as a key
            key = "_" + key;
        }
        return key;
    }
	
	/**
	 * Saves a PLSavable into this object.
	 * @param key The key to associated the PLSavable with
	 */
	public void putSavable(String key, PLSavable savable) throws StateSaverException {
        if (savable != null){
            super.putObject(key, getRootStateSaver().encodeObject(savable));
        }
    }
	
	/**
	 * Saves a PLSavable into this object such that it will only be written if the same object is saved into the tree
	 * somewhere else.
	 * 
	 * @param savable The PLSavable to put (weakly) into this object
	 */
	public void putConditionalSavable (String key, PLSavable savable) {
		// Written only if the same object is saved strongly somewhere else in the tree, which is
		// checked after the whole root object is encoded.
		getRootStateSaver().registerConditionalSave(key, savable, savable, this);
	}
	
	/**
	 * Saves a PLSavable into this object such that it will only be written if the object given by
	 * conditional is saved into the tree somewhere. This is used to simulate a weak reference.
	 * 
	 * @param savable The savable to proxy the reference to
	 * @param conditional The object that actually saves savable
	 */
	public void putSavableConditionalOn (String key, PLSavable savable, PLSavable conditional) {
		getRootStateSaver().registerConditionalSave(key, savable, conditional, this);
	}
	
	protected byte[] toByteArray () {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			write(stream);
		} catch (IOException e) {
			Log.tagE("PLStateSaver", "Got an IOException while writing to a byte array", e);
			return null;
		}
		return stream.toByteArray();
	}

	/**
	 * Writes whatever storage holds now. For the root this is the encoded root object plus "_ver".
	 */
	void write (OutputStream stream) throws IOException {
		PropertyListWriter.writeObjectToStream(storage, stream);
	}

	abstract RootStateSaver getRootStateSaver();

	private static class ChildStateSaver extends PLStateSaver {
		private RootStateSaver root;

		public ChildStateSaver(PLSavable savable, RootStateSaver root) throws StateSaverException {
			this.root = root;
			savable.saveState(this);
		}

		@Override
		public RootStateSaver getRootStateSaver() {
			return root;
		}
	}

	/**
	 * Owns the identity map of saved objects and the pending conditional saves for one encoding
	 * pass. Every ChildStateSaver points back to it.
	 */
	private static class RootStateSaver extends PLStateSaver {
		private Map<PLSavable, Integer> savedObjects;
		private List<ConditionalSave> conditionals;
		private int objectIDCounter;
		
		public RootStateSaver(PLSavable savable) throws StateSaverException {
			// Identity, not equals(), so two equal but distinct objects each get their own uid.
			savedObjects = new IdentityHashMap<PLSavable, Integer>();
			conditionals = new ArrayList<ConditionalSave>();
			objectIDCounter = 1;
			// The root's storage is replaced by the root object's own encoded map, so "_ver" ends
			// up in that same map.
			storage = encodeObject(savable);
			// Must run after the full tree is encoded, so that savedObjects already lists every
			// object a conditional may depend on.
			saveConditionals();
			putInt("_ver", 0);
		}
		
		/**
		 * First time it's called, this method serializes the object and returns its encoded storage. Every time after,
		 * it returns a map holding only the object's uid.
		 * 
		 * @return The encoded object or a reference to it
		 */
		public Map<String, Object> encodeObject(PLSavable savable) throws StateSaverException {
			// Uids start at 1. After the first back-reference the stored uid is negated, so a
			// negative value marks an object that is referenced more than once.
			Integer pUID = savedObjects.get(savable);
			Map<String, Object> d;
			
			if (pUID == null) {
				pUID = objectIDCounter++;
				// Registered before saveState runs, so a cycle back to this object yields a uid
				// reference instead of endless recursion.
				savedObjects.put(savable, pUID);
				// The constructor calls saveState, so the savable's own keys are written first.
				// "_uid" and "_class" then throw if the savable already used them.
				ChildStateSaver saver = new ChildStateSaver(savable, getRootStateSaver());
				saver.putInt("_uid", pUID);
				Class<?> objClass = savable.getClass();
				saver.putString("_class", objClass.getName());
				
				try {
					// "_parent" is reserved for the enclosing instance of a non-static inner
					// class.
					if(saver.containsKey("_parent")){
				        throw new StateSaverException("Cannot set the reserved value _parent in"
				                        + " a PLSavable: " + objClass);
				    }
					if (objClass.isMemberClass()
							&& !Modifier.isStatic(objClass.getModifiers())) {
						// We are an inner class, so we need to save the parent object

						// The parent is saved as field "this$0" by the java
						// compiler
						Field[] fields = objClass.getDeclaredFields();
						for (Field field : fields) {
							// The enclosing instance is found through the compiler-generated
							// "this$" field. It must itself be a PLSavable or the cast fails.
							if (field.getName().startsWith("this$")) {
								field.setAccessible(true);
								saver.putSavable("_parent", (PLSavable) field.get(savable));
								break;
							}
						}
						if (!saver.containsKey("_parent")) {
							throw new StateSaverException("Could not find the owner of inner class: " + objClass);
						}
					}
				} catch (Exception e) {
					// Any failure here, including reflection and cast errors, is wrapped as a
					// StateSaverException.
					throw new StateSaverException(e);
				}
				d = saver.getStorage();
			} else {
				int id = pUID.intValue();
				if (id > 0) {
					pUID = -id;
					savedObjects.put(savable, pUID);
				}
				// Back-reference form: {"_uid": -n}. A negative uid always points to an object
				// encoded in full elsewhere.
				d = Collections.singletonMap("_uid", (Object) pUID);
			}
			return d;
		}
		
		private void saveConditionals() throws StateSaverException {
			// Indexed loop that re-reads size each time, so conditionals registered while saving
			// earlier conditionals are also processed.
			for (int i = 0; i < conditionals.size(); i++) {
				ConditionalSave save = conditionals.get(i);
				save.saveIfNecessary(this);
			}
		}
		
		@Override
		public RootStateSaver getRootStateSaver() {
			return this;
		}
		
		private void registerConditionalSave (String key, PLSavable savable, PLSavable conditional, PLStateSaver holder) {
			conditionals.add(new ConditionalSave(key, savable, conditional, holder));
		}
		
		private static class ConditionalSave {
			String key;
			PLSavable value;
			PLSavable conditional;
			PLStateSaver container;
			
			private void saveIfNecessary (RootStateSaver saver) throws StateSaverException {
				// Only objects already encoded count. An object saved only through another
				// conditional that comes later in the list is missed.
				if (saver.savedObjects.containsKey(conditional)) {
					container.putSavable(key, value);
				}
			}
			
			private ConditionalSave (String key, PLSavable value, PLSavable conditional, PLStateSaver container) {
				this.key = key;
				this.value = value;
				this.conditional = conditional;
				this.container = container;
			}
		}
	}
	
	//Throws an exception when values are overwritten or removed. This is unlike a normal map, where put overwrites values
	//and returns the old value.
	private static class WriteOnceHashMap extends HashMap<String, Object> {

		@Override
		public Object put(String k, Object v) {
			if (containsKey(k)) {
				throw new UnsupportedOperationException("Key \"" + k + "\" cannot be written twice to this map.");
			} else {
				return super.put(k, v);
			}
		}
		
		@Override
		public Object remove(Object k) {
			throw new UnsupportedOperationException("Elements cannot be removed from this map.");
		}
		
	}
}
