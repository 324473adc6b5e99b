/*
 * Keeps elements in insertion order through weak references, so collected elements vanish without
 * being removed explicitly. Cleared references are pruned lazily, by remove and listIterator, and
 * never by add.
 */
package com.welronix.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An ordered collection that holds its elements weakly: an element drops out once nothing else
 * references it. Not synchronized: callers lock it where threads share it.
 */
public class WeakOrderedCollection<T> {
	private final ArrayList<WeakReference<T>> elements = new ArrayList<WeakReference<T>>();

	/** Appends element at the end. */
	public void add(T element) {
		elements.add(new WeakReference<T>(element));
	}

	/** Removes every occurrence of element (compared with ==); true if any was there. */
	public boolean remove(T element) {
		boolean removed = false;
		for (Iterator<WeakReference<T>> it = elements.iterator(); it.hasNext();) {
			T e = it.next().get();
			// Cleared references are dropped in the same pass but do not count as a removal.
			if (e == null || e == element) {
				removed |= e != null;
				it.remove();
			}
		}
		return removed;
	}

	/**
	 * A ListIterator over a snapshot of the live elements in insertion order, placed before the
	 * first element, or after the last one when startAtEnd is true (walk it with
	 * hasPrevious()/previous() for newest first).
	 */
	public ListIterator<T> listIterator(boolean startAtEnd) {
		// Copying the live elements holds them strongly during iteration and lets callers add or
		// remove during the walk without disturbing it.
		List<T> live = new ArrayList<T>(elements.size());
		for (Iterator<WeakReference<T>> it = elements.iterator(); it.hasNext();) {
			T e = it.next().get();
			if (e == null) {
				it.remove();
			} else {
				live.add(e);
			}
		}
		return live.listIterator(startAtEnd ? live.size() : 0);
	}
}
