package com.welronix.system.saving;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Random;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.HashSet;

/**
 * Static file store keyed by name. Each location type maps to its own directory and filename
 * suffix, so one name can exist separately in every location.
 */
public class Store {
	/**
	 * When true, readData returns randomly altered bytes and logs them. It is set only when the
	 * build name is "corruptdata".
	 */
	static boolean corruptData = false;
	private static final String CACHE_EXTENSION = "_DATA.csd";
	private static final String DOCUMENTS_EXTENSION = "_.csd";
	private static final String APPLICATION_EXTENSION = "_private.csd";
	
	public static enum StoreLocationType {
		/**
		 * Writes and reads go to the application's files directory; files are created private.
		 */
		DOCUMENTS,

		/**
		 * Writes and reads go to private internal storage.
		 */
		APPLICATION,

		/**
		 * Writes and reads go to the external cache directory, if present, otherwise to the internal one.
		 * You can check if a file exists here using {@link Store#dataExists(String, com.welronix.system.saving.Store.StoreLocationType)}.
		 */
		CACHE,

		/**
		 * Writes and reads go to the internal cache directory, which is best used for data that doesn't need to persist.
		 */
		CACHE_INTERNAL
	}
	
	/**
	 * Used by the overloads that take no location. Changing it affects only later calls, never
	 * files already written.
	 */
	private static StoreLocationType defaultStoreLocation = StoreLocationType.APPLICATION;
	
	public static StoreLocationType getDefaultStoreLocation()
	{
		return defaultStoreLocation;
	}
	
	public static void setDefaultStoreLocation(StoreLocationType newDefaultStoreLocation)
	{
		defaultStoreLocation = newDefaultStoreLocation;
	}
	
	/**
	 * Array of files currently waiting to be atomically saved.
	 * Must be synchronized on atomicWriteFiles when accessed,
	 * as it is accessed by both the writing and saving threads.
	 * <b>IMPORTANT</b>: This HashSet contains <i>file objects</i>,
	 * NOT <i>filename strings</i>! So you'll need to use getFile() first.
	 * 
	 */
	private static HashSet<File> atomicWriteFiles = new HashSet<File>();
	
	/**
	 * All path and stream calls dereference this, so it must be non-null before any Store method
	 * runs. The static initializer takes it from the application, and setContext can replace it.
	 */
	private static Context context;
	static {
		context = ConcreteApplication.getConcreteApplication();
		if (context != null) {
			corruptData = Layout.getBuildName("full").equals("corruptdata");
		}
	}
	
	/**
	 * Native flush of the named file to storage. It returns false on failure, and the caller then
	 * still renames.
	 */
	private static native boolean fsync(String filename);
	
	private interface FileChecker {
		public boolean check(File file);
	}
	
	/**
	 * Returns a new filename for the given one, which is appropriate for the
	 * given {@link com.welronix.system.saving.Store.StoreLocationType}.
	 * @param storeName
	 * @param location
	 * @return name with the location's extension appended
	 */
	private static String getStoreFilename(String storeName, StoreLocationType location)
	{
		String returnValue;
		// The suffix keeps locations apart when they share a directory. DOCUMENTS and APPLICATION
		// both live in the files directory and differ only by suffix, e.g. "save" gives
		// "save_.csd" vs "save_private.csd".
		switch(location) {
			case CACHE:
			case CACHE_INTERNAL:
				returnValue = storeName + CACHE_EXTENSION;
				break;
			case DOCUMENTS:
				returnValue = storeName + DOCUMENTS_EXTENSION;
				break;
			case APPLICATION:
			default:
				returnValue = storeName + APPLICATION_EXTENSION;
				break;
		}
		return returnValue;
	}
	
	/**
	 * Returns a File object representing where the saved file would go.
	 * It doesn't check whether or not the file exists.
	 * @param filename the file's name (without extension or path)
	 * @param location the StoreLocationType where it should be saved 
	 * @return a File representing the given file name with its StoreLocationType's extension
	 */
	public static File getFile(String filename, StoreLocationType location) {
		File returnValue = null;
		
		String storeName = getStoreFilename(filename, location);
		
		switch(location) {
			case CACHE:
				// Null when no external storage is mounted. Every CACHE path must then fall back
				// to the internal cache.
				File externalCache = context.getExternalCacheDir();
				File internalCache = new File(context.getCacheDir(), storeName);
				if (externalCache != null) {
					File extFile = new File(externalCache,storeName);
					long intTime = internalCache.lastModified();
					long extTime = extFile.lastModified();
					// lastModified is 0 for a missing file. Only a strictly newer internal copy
					// wins, and ties (including both missing) pick the external file, matching
					// where StoreOutputStream writes CACHE data.
					if (intTime > extTime) {
						
						// The internal copy is newer, so drop the stale external one.
						if (extTime > 0) {
							extFile.delete();
						}
						returnValue = internalCache;
					} else {
						// Side effect: resolving a CACHE path can delete the losing copy. Even
						// dataExists may remove a file.
						if (intTime > 0) {
							internalCache.delete();
						}
						returnValue = extFile;
					}
				} else {
					returnValue = internalCache;
				}
	
				break;
				
			case CACHE_INTERNAL:
				returnValue = new File(context.getCacheDir(), storeName);
				break;
				
				
			case DOCUMENTS:
			case APPLICATION:
			default:
				returnValue = context.getFileStreamPath(storeName);
				break;
		}
		
		return returnValue;
	}
	
	private static StoreOutputStream openFileForWriting(String filename,
			StoreLocationType location) throws IOException {
		return new StoreOutputStream(filename, location, false, true);
	}
	
	private static StoreOutputStream openFileForAppending(String filename,
			StoreLocationType location, boolean atomic) throws IOException {
		// Note: Saving files atomically is supported, and atomic saving is probably
		// wise when we're appending to a file.
		return new StoreOutputStream(filename, location, true, atomic);
	}
	
	private static InputStream openFileForReading(String filename,
			StoreLocationType location) throws FileNotFoundException {
		// Blocks until any pending atomic rename of this file finishes, so reads never see the
		// temp-to-real switch half done.
		waitForPreviousAtomicOperationsToFinish(filename, location);
		String storeName = getStoreFilename(filename, location);
		InputStream returnValue = null;
		
		switch(location) {
			case APPLICATION:
				returnValue = context.openFileInput(storeName);
				break;
			case CACHE:
				// Keep this order of external:internal in accordance with getFile()
				returnValue = new FileInputStream(getFile(filename, location));
				break;
			case CACHE_INTERNAL:
				returnValue = new FileInputStream(new File(context.getCacheDir(), storeName));
				break;
			case DOCUMENTS:
				returnValue = context.openFileInput(storeName);
				break;
		}
		return returnValue;
	}
	
	private static boolean deleteFile(String filename,
			StoreLocationType location) {
		boolean success = false;
		waitForPreviousAtomicOperationsToFinish(filename, location);
		
		String storeName = getStoreFilename(filename, location);
		
		switch(location) {
			// Both copies are removed, and success means either delete worked. If external storage
			// is absent, the File is built with a null parent, which resolves to a relative path.
			case CACHE:
				File file = new File(context.getCacheDir(), storeName);
				success = file.delete();
				file = new File(context.getExternalCacheDir(), storeName);
				success = file.delete() || success;
				break;
			case CACHE_INTERNAL:
				file = new File(context.getCacheDir(), storeName);
				success = file.delete();
				break;
				
			case APPLICATION:
			case DOCUMENTS:
				success = context.deleteFile(storeName);
				break;
		}
		
		return success;
	}
	
	/**
	 * Returns a stream reading data from the given name in the given location (or null if no such data is found).
	 * This should supercede {@link #readData(String, com.welronix.system.saving.Store.StoreLocationType)}
	 * when using CACHE store locations, as the latter will fully load the file into a byte array, which can
	 * result in an OutOfMemoryError once saved files become large enough.
	 * @param name
	 * @param location the StoreLocationType in which to read
	 * @return InputStream containing saved data with the given name in the given StoreLocationType, or null
	 */
	public static InputStream openDataForReading(String name, StoreLocationType location){
		InputStream is = null;
		try {
			is = openFileForReading(name, location);
		} catch (IOException e) {
			is = null;
		}
		return is;
	}
	
	/**
	 * Returns a stream to write data into, with the given name in the given location (or null if it cannot be written to).
	 * Just as with {@link #openDataForReading(String, com.welronix.system.saving.Store.StoreLocationType)}, this should supercede {@link #writeData(byte[], String, com.welronix.system.saving.Store.StoreLocationType)}
	 * when using CACHE store locations, as the latter needs the whole data in a byte array.
	 * @param name
	 * @param location the StoreLocationType in which to write
	 * @return OutputStream pipeline to file with the given name in the given StoreLocationType, or null
	 */
	public static StoreOutputStream openDataForWriting(String name, StoreLocationType location) {
		StoreOutputStream os = null;
		try {
			// Plain writes are always atomic: data goes to a temp file and is renamed into place
			// on a background thread after close.
			os = openFileForWriting(name, location);
		} catch (IOException e) {
			os = null;
		}
		return os;
	}
	
	/**
	 * Returns a stream to append data to a file with the given name in the given location (or null if it cannot be written to).
	 * Close it when finished.
	 * @param name
	 * @param location the StoreLocationType in which to write
	 * @param atomic whether to create a temp file and move it after writing
	 * @return OutputStream pipeline to file with the given name in the given StoreLocationType, or null
	 */
	public static StoreOutputStream openDataForAppending(String name, StoreLocationType location, boolean atomic) {
		StoreOutputStream os = null;
		try {
			os = openFileForAppending(name, location, atomic);
		} catch (IOException e) {
			os = null;
		}
		return os;
	}
	
	/**
	 * Returns the data saved at this key in the default location (or null).
	 * <p>
	 * Returns null if no data is found or if there was an error reading the file.
	 * @param name
	 * @return byte[] of saved data or null for the given name in the default StoreLocationType 
	 * @see #readData(String, StoreLocationType)
	 * @see #setDefaultStoreLocation(StoreLocationType)
	 */
	public static byte[] readData(String name)
	{
		return readData(name, defaultStoreLocation);
	}
	
	/**
	 * Returns data saved at this key in the given location (or null).
	 * <p>
	 * Returns null if no data is found or if there was an error reading the file.
	 * @param name
	 * @return byte[] of saved data or null for the given name in the given StoreLocationType
	 */
	public static byte[] readData(String name, StoreLocationType location)
	{
		byte[] data = null;
		try
		{
			// The whole file is buffered in memory. On any exception, including a read failure
			// mid-way, the result is null rather than partial data.
			InputStream stream = openFileForReading(name, location);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int chunk = 0;
			while ((chunk = stream.read(buffer)) != -1)
			{
				baos.write(buffer, 0, chunk);
			}
			stream.close();
			data = baos.toByteArray();
			baos.close();
		}
		catch (Exception e)
		{
			data = null;
		}
		
		// Test hook: the corrupted bytes are logged as a Java array literal so a failing case can
		// be replayed.
		if (corruptData && data != null)
		{
			Log.tagD("Data Storage", "Corrupting data for store: %s", name);
			
			byte[] newData = corrupt(data);
			
			StringBuffer dataString = new StringBuffer("Corrupted " + name + " = new byte[] {");
			int bytes = newData.length;
			for (int i = 0; i < bytes; i++)
			{
				dataString.append("(byte)");
				dataString.append(newData[i]);
				if (i + 1 < bytes)
				{
					dataString.append(", ");
				}
			}
			dataString.append("};");
			
			Log.tagD("Data Storage", "%s", dataString.toString());

			data = newData;
		}
		
		return data;
	}
	
	/**
	 * Writes data to the given name in the default location
	 * <p>
	 * Returns true if the data was successfully saved
	 * @param data to write
	 * @param name to save under
	 * @return true if data was successfully saved
	 */
	public static boolean writeData(byte[] data, String name)
	{
		return writeData(data, name, defaultStoreLocation);
	}
	
	public static boolean writeData(byte[] data, String name, StoreLocationType location)
	{
		boolean success = true;
		// Null data means delete. The result stays true even if nothing was deleted.
		if (data == null)
		{
			deleteFile(name, location);
		}
		else
		{
			OutputStream stream = null;
			try
			{
				stream = openFileForWriting(name, location);
				stream.write(data);
				stream.close();
			}
			catch (Exception e)
			{
				// On failure the temp file is removed, so the previous saved file is left
				// untouched.
				if (stream != null) {
					((StoreOutputStream)stream).abort();
				}
				Log.tagE("Data Storage", "error saving data", e);
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Returns true if there is saved data with this name in the default location, or false if no data found.
	 * @param name
	 * @return boolean if saved data with the given name exists in the default location
	 */
	public static boolean dataExists(String name)
	{
		return dataExists(name, defaultStoreLocation);
	}
	
	/**
	 * Determines if there is saved data with the given name in the given location
	 * @param name
	 * @param location
	 * @return boolean if saved data with given name exists in given location
	 */
	public static boolean dataExists(String name, StoreLocationType location)
	{
		// For CACHE this goes through getFile, so it may also delete a stale duplicate.
		return getFile(name, location).exists();
	}
	
	/**
	 * Returns an array of Strings of the save names in the given location.
	 * @param namePrefix If given, it is used as a subdirectory of the location to search.
	 * 	If <code>null</code> or the empty string, the location's own directory is searched.
	 * @param location the StoreLocationType in which to check
	 * @return	String[] of file names found at the given location, empty if none found
	 */
	public static String[] getFiles(String namePrefix, StoreLocationType location) {
		
		boolean hasPrefix = namePrefix != null && namePrefix.length() > 0;
		String[] internalList, externalList;
		
		switch(location) {
			case CACHE:
				if (hasPrefix) {
					// getExternalCacheDir may be null. new File(null, prefix) then gives a
					// relative path, whose listing is expected to be empty.
					internalList = getFiles(new File(context.getCacheDir(), namePrefix),CACHE_EXTENSION);
					externalList = getFiles(new File(context.getExternalCacheDir(), namePrefix),CACHE_EXTENSION);
				} else {
					internalList = getFiles(context.getCacheDir(),CACHE_EXTENSION);
					externalList = getFiles(context.getExternalCacheDir(),CACHE_EXTENSION);
				}
				// Names from both caches are concatenated without removing duplicates, so a name
				// present in both appears twice.
				return mergeFileLists(internalList, externalList);
			case CACHE_INTERNAL:
				if (hasPrefix) {
					return getFiles(new File(context.getCacheDir(), namePrefix),CACHE_EXTENSION);
				} else {
					return getFiles(context.getCacheDir(),CACHE_EXTENSION);
				}
			case DOCUMENTS:
				if (hasPrefix) {
					return getFiles(context.getFileStreamPath(namePrefix),DOCUMENTS_EXTENSION);
				} else {
					// Resolving a placeholder name and taking its parent yields the files
					// directory itself.
					return getFiles(context.getFileStreamPath("dummy").getParentFile(),DOCUMENTS_EXTENSION);
				}
			case APPLICATION:
				if (hasPrefix) {
					return getFiles(context.getFileStreamPath(namePrefix),APPLICATION_EXTENSION);
				} else {
					return getFiles(context.getFileStreamPath("dummy").getParentFile(),APPLICATION_EXTENSION);
				}
			default:
				return new String[0];
		}
	}
	
	/**
	 * Returns an array of String names which can be passed to a Store getter method
	 * This doesn't load the data, just gets the names, so you won't have to hold the data in memory
	 * @param dir
	 * @param requiredExtension 
	 * @return the names without the extension, or an empty array
	 */
	private static String[] getFiles(File dir, final String requiredExtension) {
		String[] files = null;
		if (dir == null) {
			files = new String[0];
		} else {
			files = dir.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(requiredExtension);
				}
			});
			if (files == null) {
				files = new String[0];
			} else {
				// chop off the extension
				for(int i=0; i < files.length; i++) {
					// Strips the suffix so the result can be passed straight back to readData. For
					// example, "level1_DATA.csd" with "_DATA.csd" gives "level1".
					files[i] = files[i].substring(0, files[i].length() - requiredExtension.length());
				}
			}
		}
		
		return files;
	}
	
	/**
	 * Plain concatenation in order, first then second. The result length is len1 + len2.
	 */
	private static String[] mergeFileLists(String[] first, String[] second) {
		
		int len1 = first.length;
		int len2 = second.length;
		
		String[] total = new String[len1 + len2];
		System.arraycopy(first, 0, total, 0, len1);
		System.arraycopy(second, 0, total,len1,len2);
		
		return total;
		
	}
	
	private static byte[] corrupt(byte[] buffer) {
		// Empty input is returned unchanged because the random bounds below would be zero.
		if (buffer == null || buffer.length == 0) return buffer;
		
		int corruptionType = Random.sharedRandom.nextInt(3);
		
		switch(corruptionType) {
			case 0: // Delete some number of bytes (min = 1)
				// At most min(length-1, 4) bytes are removed, so at least one byte survives. For a
				// 1-byte buffer the bound is nextInt(0), which throws.
				int maxLength = Math.min(buffer.length - 1, 4); // shorten
				int corruptedLength = Random.sharedRandom.nextInt(maxLength) + 1;
				// The offset plus length always stays inside the buffer. For example, length 10
				// with 3 deleted gives an offset from 0 to 6.
				int corruptionOffset = Random.sharedRandom.nextInt(buffer.length - corruptedLength);
				Log.tagD("Data Storage", "Deleted %d bytes in range (%d-%d)", corruptedLength, corruptionOffset, corruptionOffset + corruptedLength);
				byte[] newBuffer = new byte[buffer.length - corruptedLength];
				System.arraycopy(buffer, 0, newBuffer, 0, corruptionOffset);
				System.arraycopy(buffer, corruptionOffset + corruptedLength, newBuffer, corruptionOffset, newBuffer.length - corruptionOffset);
				buffer = newBuffer;
				break;
				
			case 1: // Insert some number of bytes (min = 1)
				corruptedLength = Random.sharedRandom.nextInt(4) + 1;
				// Insertion may go before any existing byte, but never after the last one.
				corruptionOffset = Random.sharedRandom.nextInt(buffer.length);
				newBuffer = new byte[buffer.length + corruptedLength];
				System.arraycopy(buffer, 0, newBuffer, 0, corruptionOffset);
				Log.tagD("Data Storage", "Inserted %d bytes before byte %d", corruptedLength, corruptionOffset);
				for(int i=0; i < corruptedLength; i++) { // insert corruption
					newBuffer[corruptionOffset + i] = (byte) Random.sharedRandom.nextInt(256);
				}
				System.arraycopy(buffer, corruptionOffset, newBuffer, corruptionOffset + corruptedLength, buffer.length - corruptionOffset);
				buffer = newBuffer;
				break;
				
			case 2: // Change some number of bytes (min = 1)
				maxLength = Math.min(buffer.length - 1, 4);
				corruptedLength = Random.sharedRandom.nextInt(maxLength) + 1;
				corruptionOffset = Random.sharedRandom.nextInt(buffer.length - corruptedLength);
				Log.tagD("Data Storage", "Corrupted %d bytes in range (%d-%d)", corruptedLength, corruptionOffset, corruptionOffset + corruptedLength);
				for(int i=0; i < corruptedLength; i++) {
					buffer[corruptionOffset + i] = (byte)Random.sharedRandom.nextInt(256);
				}
				break;
				
			default:
				// Do nothing
				break;
		}
		
		return buffer;
	}
	
	/**
	 * Wipes out ALL the data in ALL the given given StoreLocationTypes.
	 * <p>
	 * In order to reset only APPLICATION and CACHE storage areas, you would
	 * call <code>Store.deleteAll(EnumSet.of(Store.StoreLocationType.APPLICATION, Store.StoreLocationType.CACHE));</code>
	 * @param locations the storage areas to delete, which can include multiple locations
	 */
	public static void deleteAll(EnumSet<StoreLocationType> locations)
	{
		// The internal cache is wiped entirely, including files this class did not create and the
		// directory itself.
		if(locations.contains(StoreLocationType.CACHE) || locations.contains(StoreLocationType.CACHE_INTERNAL)){
			// Delete all of our cache files in the internal cache directory
			File cacheDir = context.getCacheDir();
			deleteRecursive(cacheDir, null);
		}
		
		if (locations.contains(StoreLocationType.CACHE)) {
			// If there is an external cache directory, delete all of our cache files in the external cache directory
			File externalCacheDir = context.getExternalCacheDir();
			if (externalCacheDir != null) {
				deleteRecursive(externalCacheDir,null);
			}
		}
		
		// Now for private storage. We may only want to delete private data, only documents, or both.
		// To do this we either delete all files, or just those matching a given file Extension
		boolean private_storage = locations.contains(StoreLocationType.APPLICATION);
		boolean public_storage = locations.contains(StoreLocationType.DOCUMENTS);
		
		File dir = context.getFilesDir();
		// When both are chosen, everything in the files directory goes. With only one, files are
		// selected by suffix so the other type survives.
		if (private_storage && public_storage) {
			
			deleteRecursive(dir,null);
			
		} else if (private_storage) {
			
			deleteRecursive(dir, new ExtensionFileChecker(APPLICATION_EXTENSION));
			
		} else if (public_storage) {
			
			deleteRecursive(dir, new ExtensionFileChecker(DOCUMENTS_EXTENSION));
			
		}
		
	}
	
	/**
	 * Recursively deletes a directory and all of its subcontents. Files will be
	 * deleted if they pass a {@link FileChecker} check, if given one.
	 * @param dir
	 * @param checker
	 */
	private static void deleteRecursive(File dir, FileChecker checker) {
		
		// Depth-first delete, so that the directory is empty before we delete it
		File[] children = dir.listFiles();
		// listFiles returns null for a missing or unreadable directory, and that would throw here.
		for(int i=0, j=children.length; i < j; i++) {
			File child = children[i];
			if (child.isDirectory()) { 
				deleteRecursive(child, checker);
			} else if (checker == null || checker.check(child)) {
				child.delete();
			}
		}
		
		// With a checker, a directory is removed only if its own name matches the suffix.
		// Non-empty directories simply fail to delete.
		if (checker == null || checker.check(dir)) {
			dir.delete();
		}
	}
	
	/**
	 * Sets the application context that will be used by the Store class.
	 * @param newContext
	 */
	public static void setContext(Context newContext)
	{
		context = newContext;
	}
	
	public static byte[] upgradeFromPreviousFramework(String name)
	{
		byte[] data = null;
		String oldName = null;
		
		oldName = name + "_DATA.dat";
		// A successful result is rewritten to the default location and the old file is removed.
		// Any data found is returned even if that migration failed.
		data = loadOldFileInformation(oldName);
		
		
		if (data != null) {
			// Now copy it over to the new store format, and delete the old store once the copy is saved
			boolean success = writeData(data, name) && context.deleteFile(oldName);
			
			if (success) {
				Log.tagD("Data Storage", "Finished upgrading 1.2 saved data to 2.0 saved data.");
			} else {
				Log.tagD("Data Storage", "Error while upgrading 1.2 saved data to 2.0 saved data.");
			}
			
		}
		
		return data;
	}
	
	private static byte[] loadOldFileInformation(String name) {
		FileInputStream fis = null;
		byte[] data = null;
		
		try
		{
			fis = context.openFileInput(name);
			
			byte fourBytes[] = new byte[4];
			
			// An empty legacy file counts as no data.
			if (fis.available() <= 0)
			{
				fis.close();
				Log.tagD("Data Storage", "Found and loaded some old data to upgrade");
				return null;
			}
			
			int keyIndicator = 0;
			int keyLength = -1;
			// Legacy layout: entry count, data count, then per entry an indicator int, a length
			// int and that many bytes. The bytes of the last entry whose indicator is 1 are
			// returned. Short reads are not checked.
			fis.read(fourBytes);
			int count = readInt(fourBytes);
			
			// A field of -1 aborts with null, as does a count of 0xFFFFFFFF. These early returns
			// leave the stream open.
			if (count == -1)
			{
				return null;
			}
			
			fis.read(fourBytes);
			int dataCount = readInt(fourBytes);
			if (dataCount == -1)
			{
				return null;
			}
			
			byte[] key = null;
			for (int i = 0; i < count; i++)
			{
				fis.read(fourBytes);
				keyIndicator = readInt(fourBytes);
				if (keyIndicator == -1)
				{
					return null;
				}
				fis.read(fourBytes);
				keyLength = readInt(fourBytes);
				if (keyLength == -1)
				{
					return null;
				}
				key = new byte[keyLength];
				int amtRead = fis.read(key);
				if (keyIndicator == 1)
				{
					data = key;
				}
				if (amtRead == -1)
				{
					return null;
				}
			}
			fis.close();
			
			Log.tagD("Data Storage", "Found and loaded some old data to upgrade");
			
			return data;
			
			
		}
		catch (Exception e)
		{
			// no previous data
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e2)
				{
				}
			}
			Log.tagW("Data Storage", "Error loading old data, maybe no old data to upgrade", e);
		}
		return data;
	}
	
	/**
	 * Big-endian 32-bit int. For example, bytes 00 00 01 02 give 258.
	 */
	private static int readInt(byte[] oneArray) {
		return (int)(((oneArray[0] & 0xFF) << 24) | ((oneArray[1] & 0xFF) << 16)
				| ((oneArray[2] & 0xFF) << 8) | ((oneArray[3] & 0xFF) << 0));
	}
	
	/**
	 * Checks {@link Store#atomicWriteFiles} and blocks if there are files that need
	 * to be atomically saved before this file can be accessed.
	 * @param filename
	 * @param location
	 */
	private static void waitForPreviousAtomicOperationsToFinish(String filename, StoreLocationType location)
	{
		// Membership is tested by File equality, which compares paths. Reads and writes must
		// therefore resolve the same path as close(); for CACHE that can change if external
		// storage appears or disappears.
		File file = getFile(filename, location);
		synchronized (atomicWriteFiles) {
			while (atomicWriteFiles.contains(file)) {
				try {
					// Interrupts are swallowed and waiting continues until the rename completes.
					atomicWriteFiles.wait();
				} catch (InterruptedException ie) {}
			}
		}
	}
	
	/**
	 * Output stream that either writes in place or, when atomic, writes a "_temp" file that is
	 * renamed over the real one after close. Close or abort it exactly once; further calls do
	 * nothing.
	 */
	public static class StoreOutputStream extends OutputStream {

		private FileOutputStream wrappedStream;
		private boolean atomic;
		private StoreLocationType storeType;
		private String tempName;
		private String storeName;
		private boolean append;
		private boolean open = true;
		
		@SuppressLint("WorldReadableFiles")
		public StoreOutputStream(String storeName, StoreLocationType location, boolean append, boolean atomic) throws IOException
		{
			this.append = append;
			this.atomic = atomic;
			this.storeType = location;
			this.storeName = storeName;
			
			String fullName;
			
			if (this.atomic) {
				// Cheesy: making sure that a new stream is not created while another is being "atomically" written.
				Store.waitForPreviousAtomicOperationsToFinish(this.storeName, location);
			
				// In the case of atomic files, we're going to write to a temp file, close it, and then rename it
				// to override the old file. This should prevent some existing files from being destroyed by
				// application crashes while writing to themselves.
				tempName = this.storeName + "_temp";
				fullName = getStoreFilename(tempName, location);
			} else {
				fullName = getStoreFilename(this.storeName, location);
			}
			
			// An atomic append must start from the current contents, so the temp file is first
			// made a full copy of the real file, or removed if no real file exists.
			if (this.append && this.atomic) {
				File realFile = getFile(this.storeName, this.storeType); // what the real file should be-- may not exist
				File tempFile = getFile(tempName, this.storeType); // temp file
				
				// Possible states:
				// real file exists && temp file exists ||
				// real file exists && temp file !exist ||
				// real file !exist && temp file exists ||
				// real file !exist && temp file !exist
				
				// For appending files, we want temp files to be copies of old files so that they
				// always have a valid state upon which to append data.
				if (realFile.exists()) {
					if (!copyFile(realFile, tempFile)) {
						throw new IOException("Atomic append: couldn't copy file");
					}
				} else {
					if (tempFile.exists()) {
						if (!tempFile.delete()) {
							throw new IOException("Atomic append: couldn't delete old temp file");
						}
					}
				}
			}
			
			switch(location) {
				case CACHE:
					File file;
					File externalCacheDir = context.getExternalCacheDir();
					// New CACHE data prefers external storage, matching getFile's tie rule.
					if (externalCacheDir != null) {
						file = new File(externalCacheDir,fullName);
						wrappedStream = new FileOutputStream(file,this.append);
						break;
					}
					// no external storage, fall through
				case CACHE_INTERNAL:
					file = new File(context.getCacheDir(),fullName);
					wrappedStream = new FileOutputStream(file,this.append);
					break;
				case DOCUMENTS:
					int mode = Context.MODE_PRIVATE | 
							(this.append ? Context.MODE_APPEND : 0);
					wrappedStream = context.openFileOutput(fullName,mode);
					break;
				case APPLICATION:
				default:
					mode = Context.MODE_PRIVATE |
							(this.append ? Context.MODE_APPEND : 0);
					wrappedStream = context.openFileOutput(fullName,mode);
					break;
			}
			
		}
		
		@Override
		public void write(int oneByte) throws IOException {
			wrappedStream.write(oneByte);
		}
		
		@Override
		public void write(byte[] buffer) throws IOException {
			wrappedStream.write(buffer);
		}
		
		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			wrappedStream.write(buffer, offset, count);
		}
		
		@Override
		public void flush() throws IOException {
			wrappedStream.flush();
		}
		
		@Override
		public void close() throws IOException {
			if (open) {
				open = false;
				wrappedStream.close();
				
				if (atomic) {
					// The file is registered before the background job starts. Readers and new
					// writers block from this point until the rename is done.
					synchronized(atomicWriteFiles) {
						atomicWriteFiles.add(Store.getFile(this.storeName, this.storeType));
					}
					
					Director.runOnBackgroundThread(new Runnable() {
						public void run() {
	
							finishAtomicWrite();
						}
					});
				}
			}
		}
		
		private void finishAtomicWrite()
		{
			File temp = getFile(tempName, storeType);
			// The data is synced before the rename so a crash cannot leave a renamed but empty or
			// partial file.
			boolean fsync = fsync(temp.getAbsolutePath());
			if (!fsync) {
				Log.tagW("Data Storage", "Couldn't sync file at %s for atomic save. Proceeding with rename anyway...",temp);
			}
			
			// Override file
			File file = getFile(storeName, storeType);
			// A rename failure is only logged: the old file stays and the data remains in the temp
			// file. The entry is still removed so waiters are released.
			boolean success = temp.renameTo(file);
			if (!success) {
				Log.tagW("Data Storage", "Couldn't rename temp file! (%s -> %s)",tempName,storeName);
			}
			
			synchronized(atomicWriteFiles) {
				atomicWriteFiles.remove(file);
				atomicWriteFiles.notifyAll();
			}
		}
		
		/**
		 * Discards an atomic write by closing and deleting the temp file, and never touches the
		 * real file. A non-atomic stream keeps whatever it already wrote.
		 */
		public void abort() {
			if (open) {
				open = false;
				
				try {
					wrappedStream.close();
				} catch (IOException e) {
					// already closed
				}
				
				if (atomic) {
					File temp = getFile(tempName, storeType);
					temp.delete();
				} else {
					Log.w("abort() called on nonatomic StoreOutputStream. This has no effect.");
				}
			}
		}
	}
	
	private static class ExtensionFileChecker implements FileChecker {
		
		String extension;
		
		public ExtensionFileChecker(String extension) {
			this.extension = extension;
		}
		
		public boolean check(File file) {
			
			String name = file.getName();
			return name.endsWith(this.extension);
		}
	}
	
	/**
	 * Truncates the destination, then copies in 65520-byte chunks. It returns false if either file
	 * cannot be opened or any read or write fails, which may leave a partial copy.
	 */
	private static boolean copyFile(File from, File to) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			inputStream = new FileInputStream(from);
			outputStream = new FileOutputStream(to);
		} catch (IOException e1) {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
				}
			}
			return false;
		}
		
		boolean success = true;
		try {
			boolean fileIsCopied = false;
			byte buffer[] = new byte[65520];
			while (!fileIsCopied) {
				// while we don't hit the end of the stream
				int amountRead = inputStream.read(buffer);
				fileIsCopied = amountRead < 0;
				if (!fileIsCopied) {
					outputStream.write(buffer, 0, amountRead);
				}
			}
		} catch ( IOException e ) {
			success = false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ioe) {
				}
			}
			if (outputStream != null)
			{
				try {
					outputStream.close();
				} catch (IOException ioe) {
				}
			}
		}
		
		return success;
	}
	
}
