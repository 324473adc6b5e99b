/*
 * Parses property-list bytes or a stream once, in the constructor, and keeps the converted root as
 * plain Java objects. The stream constructors read everything through IOUtils into a ReadData
 * holder and then funnel into the byte-array constructor. That constructor trims the buffer to the
 * valid length, lets dd-plist detect the format, and hands the result to toJava for recursive
 * conversion.
 */
package com.welronix.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A parsed property list (Apple XML, binary "bplist00" or ASCII/OpenStep format, detected from
 * the data; read with dd-plist). Values come back as Java objects:
 * dict -> Dictionary (keys in file order), array/set -> ArrayList (mutable),
 * integer -> Integer when it fits in an int, else Long, real -> Double, true/false -> Boolean,
 * string -> String, date -> java.util.Date, data -> byte[], binary UID -> Long.
 * PropertyListWriter writes what this reads.
 */
public class PropertyList {
	private final Object rootObject;

	/** Parses the whole of data. */
	public PropertyList(byte[] data) throws IOException {
		this(data, data.length, false);
	}

	/**
	 * Parses the first length bytes of data. The flag is accepted for the callers' sake and has
	 * no effect (containers are always mutable).
	 */
	public PropertyList(byte[] data, int length, boolean flag) throws IOException {
		// The stream reader's buffer can be longer than the bytes actually read, so only the first
		// length bytes are parsed; a copy is made only in that case.
		if (length != data.length) {
			byte[] part = new byte[length];
			System.arraycopy(data, 0, part, 0, length);
			data = part;
		}
		NSObject root;
		// IOExceptions pass through unchanged, and other parser exceptions are wrapped, so callers
		// handle a single checked type.
		try {
			root = PropertyListParser.parse(data);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not a readable property list: " + e, e);
		}
		// A null root counts as unreadable data, not as an empty list.
		if (root == null) {
			throw new IOException("Not a readable property list");
		}
		rootObject = toJava(root);
	}

	/** Reads the stream to its end, closes it and parses it. A null stream throws IOException. */
	public PropertyList(InputStream in) throws IOException {
		this(in, false);
	}

	/** Like PropertyList(InputStream); the flag has no effect. */
	public PropertyList(InputStream in, boolean flag) throws IOException {
		this(read(in), false);
	}

	/**
	 * Exists so the stream is read once and both fields of ReadData can be used in one this(...)
	 * call, which must be the first statement of a constructor.
	 */
	private PropertyList(ReadData read, boolean flag) throws IOException {
		this(read.data, read.length, flag);
	}

	private static class ReadData {
		byte[] data;
		int length;
	}

	private static ReadData read(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("No property list stream");
		}
		ReadData read = new ReadData();
		int[] count = new int[1];
		read.data = IOUtils.streamToByteArray(in, count);
		read.length = count[0];
		return read;
	}

	/** The root value (usually a Dictionary). */
	public Object getRootObject() {
		return rootObject;
	}

	/** Converts a dd-plist value to the Java types listed in the class comment, recursively. */
	static Object toJava(NSObject o) {
		if (o instanceof NSDictionary) {
			Dictionary d = new Dictionary(((NSDictionary) o).count());
			for (Map.Entry<String, NSObject> e : ((NSDictionary) o).entrySet()) {
				// Entries whose values convert to null, such as types toJava does not handle, are
				// left out of the dictionary.
				Object value = e.getValue() == null ? null : toJava(e.getValue());
				if (value != null) {
					d.storage.put(e.getKey(), value);
				}
			}
			return d;
		}
		if (o instanceof NSArray || o instanceof NSSet) {
			NSObject[] items = o instanceof NSArray ? ((NSArray) o).getArray() : ((NSSet) o).allObjects();
			List<Object> list = new ArrayList<Object>(items.length);
			for (NSObject item : items) {
				// Unlike dictionaries, lists keep null items, so positions stay aligned.
				list.add(item == null ? null : toJava(item));
			}
			return list;
		}
		if (o instanceof NSNumber) {
			NSNumber n = (NSNumber) o;
			if (n.isBoolean()) {
				return n.boolValue();
			}
			if (n.isInteger()) {
				long v = n.longValue();
				// Narrows to Integer only when no bits are lost: 42 stays an Integer, while
				// 3000000000 becomes a Long because (int) v differs from v.
				return v == (int) v ? (Object) Integer.valueOf((int) v) : (Object) Long.valueOf(v);
			}
			return n.doubleValue();
		}
		if (o instanceof NSString) {
			return ((NSString) o).getContent();
		}
		if (o instanceof NSDate) {
			return ((NSDate) o).getDate();
		}
		if (o instanceof NSData) {
			return ((NSData) o).bytes();
		}
		if (o instanceof UID) {
			// The UID's bytes are read as an unsigned big-endian number; for example, bytes 01 00
			// give 256.
			return new BigInteger(1, ((UID) o).getBytes()).longValue();
		}
		return null;
	}
}
