/*
 * Wraps an ArrayList and caches one snapshot array of it for walks. Every change goes through
 * changed(), which drops the snapshot and bumps modCount. The next walk then copies the elements
 * into a fresh elementClass[]; walks between changes share the same array. get, size and indexOf
 * read the live list, so they can disagree with a snapshot being walked.
 */
package com.welronix.util;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A List that can be walked while it changes. safeEnumerate(), iterator() and reverseIterator()
 * walk a snapshot array taken when the walk starts, so elements may be added or removed (also by
 * the code being called during the walk) without disturbing it. The snapshot is a real
 * elementClass[] and is shared between walks until the list next changes; callers must not write
 * into it. Each explicit walk ends with finishIteration().
 *
 * Not synchronized: callers lock the list themselves where threads share it.
 */
public class IterableList<T> extends AbstractList<T> {
	private final Class<T> elementClass;
	/**
	 * The live elements; AbstractList's add(T) and other inherited changes reach them through the
	 * overridden add, set and remove.
	 */
	private final ArrayList<T> elements = new ArrayList<T>();
	/** The current snapshot, or null after a change. */
	private T[] snapshot;

	public IterableList(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	@SuppressWarnings("unchecked")
	private T[] takeSnapshot() {
		T[] s = snapshot;
		if (s == null) {
			// The copy is typed as elementClass[] through reflection, so get() can hand out a real
			// array of the element type.
			s = elements.toArray((T[]) Array.newInstance(elementClass, elements.size()));
			snapshot = s;
		}
		return s;
	}

	private void changed() {
		snapshot = null;
		// Bumping modCount keeps AbstractList's own listIterator and subList failing fast after a
		// change, unlike the snapshot walks.
		modCount++;
	}

	@Override
	public T get(int index) {
		return elements.get(index);
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public T set(int index, T element) {
		T old = elements.set(index, element);
		changed();
		return old;
	}

	@Override
	public void add(int index, T element) {
		elements.add(index, element);
		changed();
	}

	@Override
	public T remove(int index) {
		T old = elements.remove(index);
		changed();
		return old;
	}

	@Override
	public boolean remove(Object o) {
		int index = elements.indexOf(o);
		if (index < 0) {
			return false;
		}
		// Goes through remove(int) so the snapshot is dropped and modCount bumped.
		remove(index);
		return true;
	}

	@Override
	public void clear() {
		elements.clear();
		changed();
	}

	@Override
	public int indexOf(Object o) {
		return elements.indexOf(o);
	}

	/** A snapshot of the elements as an elementClass[]; finishIteration() the result when done. */
	public FastIterator<T> safeEnumerate() {
		// Two calls with no change in between return wrappers around the same array.
		return new FastIterator<T>(takeSnapshot());
	}

	/** Walks a snapshot from first to last. */
	@Override
	public IterableListIterator<T> iterator() {
		// For-each loops use this, so even they see a fixed snapshot and tolerate changes during
		// the loop.
		return new IterableListIterator<T>(this, takeSnapshot(), false);
	}

	/** Walks a snapshot from last to first. */
	public IterableListIterator<T> reverseIterator() {
		return new IterableListIterator<T>(this, takeSnapshot(), true);
	}

	/** A snapshot array of an IterableList. */
	public static class FastIterator<T> {
		private final T[] array;

		FastIterator(T[] array) {
			this.array = array;
		}

		/** The elements as they were when the walk began. */
		public T[] get() {
			return array;
		}

		/** Ends the walk. Nothing needs releasing (the snapshot is never changed in place). */
		public void finishIteration() {
		}
	}

	/** An Iterator over a snapshot of an IterableList, forwards or backwards. */
	public static class IterableListIterator<T> implements Iterator<T> {
		private final IterableList<T> owner;
		private final T[] array;
		private final boolean reverse;
		private int next;
		private int last = -1;

		IterableListIterator(IterableList<T> list, T[] array, boolean reverse) {
			this.owner = list;
			this.array = array;
			this.reverse = reverse;
			// A reverse walk starts at the last index; for an empty snapshot that is -1, and
			// hasNext is false at once.
			next = reverse ? array.length - 1 : 0;
		}

		@Override
		public boolean hasNext() {
			return reverse ? next >= 0 : next < array.length;
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			last = next;
			// Steps backward or forward; last keeps the index just returned for remove().
			next += reverse ? -1 : 1;
			return array[last];
		}

		/** Removes the element last returned from the list (the snapshot is unchanged). */
		@Override
		public void remove() {
			// remove() is allowed only once per next(), as Iterator requires.
			if (last < 0) {
				throw new IllegalStateException();
			}
			// Goes through the owner's remove(Object), so the list changes and later walks take a
			// new snapshot, while this walk keeps its array.
			owner.remove(array[last]);
			last = -1;
		}

		/** Ends the walk. Nothing needs releasing (for-each loops never call this). */
		public void finishIteration() {
		}
	}
}
