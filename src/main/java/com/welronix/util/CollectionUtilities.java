/*
 * Linear array searches in two pairs, one matching by reference identity and one by equals(). Each
 * pair gives either a found flag or the first matching index, with -1 when there is no match.
 */
package com.welronix.util;

public class CollectionUtilities {
	// Separate helpers for reference identity (==) and equals() matching.
	public static <T> boolean arrayContainsInstance(T[] array, T object) {
		boolean result = false;
		for (T listObject : array) {
			if (listObject == object) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static <T> int indexOfInstance(T[] array, T object) {
		int len = array.length;
		for (int i = 0; i < len; i++) {
			if (array[i] == object) {
				return i;
			}
		}
		return -1;
	}
	
	public static <T> boolean arrayContainsObjectEqualTo(T[] array, T object) {
		boolean result = false;
		for (T listObject : array) {
			// equals is called on each element, so elements must be non-null here; the identity
			// versions accept null.
			if (listObject.equals(object)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public static <T> int indexOfObjectEqualTo(T [] array, T object) {
		int len = array.length;
		for (int i = 0; i < len; i++) {
			if (array[i].equals(object)) {
				return i;
			}
		}
		return -1;
	}
}
