/*
 * Two-way contract between a savable object and the property-list saver and loader. saveState
 * writes the object's keys, and initWithStateLoader reads them back after the loader has
 * constructed and registered the object.
 */
package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;

/**
 * An object that PLStateSaver can write and PLStateLoader can rebuild. The loader creates the
 * object with a (PLStateLoader) constructor when the class has one (any access), otherwise with
 * its no-argument constructor (for a non-static inner class: with the saved outer instance), and
 * then calls initWithStateLoader.
 */
public interface PLSavable {
	public void saveState(PLStateSaver saver) throws StateSaverException;

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException;

	/**
	 * A savable that is not initialized by the loader: after construction, the loader calls
	 * replacementObject and uses the object it returns (initWithStateLoader is not called).
	 */
	public interface Replaceable extends PLSavable {
		/**
		 * The returned object is registered under the saved uid in place of this one; a reference
		 * to that uid met while this method runs fails.
		 */
		public PLSavable replacementObject(PLStateLoader loader) throws StateSaverException;
	}
}
