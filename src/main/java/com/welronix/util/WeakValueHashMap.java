/*
 * Map whose values are weakly referenced: each value sits in a ValueReference that remembers its
 * key and is registered with a private queue. Every access calls expunge first, which drains the
 * queue and removes the keys whose values were collected, so size() counts only entries not yet
 * known to be dead. Views are built from a LinkedHashMap snapshot that holds the values strongly.
 */
package com.welronix.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A hash map that holds its values weakly: an entry disappears once nothing else references its
 * value. keySet(), values(), entrySet() and iteration (over the values) work on snapshots of the
 * live entries, so the map may change while they are walked. Not synchronized: callers lock the
 * map where threads share it.
 */
public class WeakValueHashMap<K, V> extends AbstractMap<K, V> implements Iterable<V> {
	private final HashMap<K, ValueReference<K, V>> map = new HashMap<K, ValueReference<K, V>>();
	private final ReferenceQueue<V> queue = new ReferenceQueue<V>();

	private static class ValueReference<K, V> extends WeakReference<V> {
		/**
		 * Kept so a cleared reference taken from the queue can still find its map entry, since its
		 * value is gone by then.
		 */
		final K key;

		ValueReference(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
		}
	}

	/** Drops the entries whose values have been collected. */
	@SuppressWarnings("unchecked")
	private void expunge() {
		ValueReference<K, V> ref;
		while ((ref = (ValueReference<K, V>) queue.poll()) != null) {
			// Removes the entry only if it still holds this very reference, so a key re-put after
			// its old value died keeps the new value.
			if (map.get(ref.key) == ref) {
				map.remove(ref.key);
			}
		}
	}

	@Override
	public V get(Object key) {
		expunge();
		ValueReference<K, V> ref = map.get(key);
		// A value that was collected but not yet expunged reads as null, which containsKey treats
		// as absent.
		return ref != null ? ref.get() : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	@Override
	public V put(K key, V value) {
		expunge();
		ValueReference<K, V> old = map.put(key, new ValueReference<K, V>(key, value, queue));
		return old != null ? old.get() : null;
	}

	@Override
	public V remove(Object key) {
		expunge();
		ValueReference<K, V> old = map.remove(key);
		return old != null ? old.get() : null;
	}

	@Override
	public void clear() {
		map.clear();
		// The queue is drained after clearing so stale references are discarded; the identity
		// check then finds no entries to remove.
		expunge();
	}

	@Override
	public int size() {
		expunge();
		return map.size();
	}

	/** A snapshot of the live entries (the values are held strongly while it is in use). */
	private Map<K, V> live() {
		expunge();
		LinkedHashMap<K, V> result = new LinkedHashMap<K, V>();
		for (Map.Entry<K, ValueReference<K, V>> e : map.entrySet()) {
			V value = e.getValue().get();
			if (value != null) {
				result.put(e.getKey(), value);
			}
		}
		return result;
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new LinkedHashSet<Map.Entry<K, V>>(live().entrySet());
	}

	@Override
	public Set<K> keySet() {
		return new LinkedHashSet<K>(live().keySet());
	}

	@Override
	public Collection<V> values() {
		return new ArrayList<V>(live().values());
	}

	/** Walks a snapshot of the live values. */
	@Override
	public Iterator<V> iterator() {
		return values().iterator();
	}
}
