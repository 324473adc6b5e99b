/*
 * Static helpers that read a property list dictionary from a file or URL, and write bytes or a
 * dictionary to a file, each in one call. Every failure is logged and turned into a null or false
 * result, so callers check the return value instead of catching exceptions.
 */
package com.welronix.sauron;

import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * File helpers in the manner of NSDictionary and NSData: property lists and bytes are read and
 * written whole. Failures are logged and answered with null or false, never thrown.
 */
public final class FileUtils {
	private FileUtils() {
	}

	/** @return the property list dictionary in the file, or null if it is missing or unreadable. */
	public static Dictionary createDictionaryWithContentsOfFile(File file) {
		return Dictionary.getDictionaryWithContentsOfFile(file);
	}

	/** Fetches the URL (HTTP GET) and parses the answer as a property list dictionary; null on any failure. */
	public static Dictionary createDictionaryWithContentsOfURL(URL url) {
		try {
			InputStream in = url.openStream();
			try {
				Object root = new PropertyList(in).getRootObject();
				// A root that parses but is not a dictionary, such as an array, also gives null.
				return root instanceof Dictionary ? (Dictionary)root : null;
			} finally {
				// Closed in finally so the connection is released even when parsing throws; a
				// failing close lands in the catch below.
				in.close();
			}
		} catch (Exception e) {
			Log.tagW("FileUtils", "Could not read dictionary from %s: %s", url, e);
			return null;
		}
	}

	/** Writes data[offset, offset + length) as the whole file. */
	public static boolean write(File file, byte[] data, int offset, int length) {
		try {
			// Opening without append truncates, so no old content beyond the written bytes
			// remains.
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(data, offset, length);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.tagE("FileUtils", "Could not write %s", e, file);
			return false;
		}
	}

	/**
	 * Writes the dictionary as a property list. Atomically means through a temporary file renamed
	 * over the target, so readers never see half a file.
	 */
	public static boolean write(Dictionary dictionary, File file, boolean atomically) {
		// The temporary file sits beside the target (a.plist becomes a.plist.tmp), so the rename
		// stays in one directory.
		File target = atomically ? new File(file.getPath() + ".tmp") : file;
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				PropertyListWriter.writeObjectToStream(dictionary, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.tagE("FileUtils", "Could not write %s", e, file);
			return false;
		}
		// Reached only after the stream is closed; a failed rename returns false without a log
		// entry.
		return !atomically || target.renameTo(file);
	}
}
