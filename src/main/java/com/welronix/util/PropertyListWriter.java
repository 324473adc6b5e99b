/*
 * Converts a Java value tree to dd-plist objects with toNS, recursing through maps, lists and
 * arrays, then writes the result as XML to the given stream and flushes it. The stream is never
 * closed here; the caller still owns it.
 */
package com.welronix.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.XMLPropertyListWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes a value tree as an Apple XML property list (UTF-8, with dd-plist) that PropertyList
 * reads back.
 *
 * Accepted values: Map with String keys (Dictionary, Hashtable...), List, Object[], String (any
 * CharSequence), Integer/Long/Short/Byte (integer), Float/Double (real; a Float is written with
 * its own short decimal form), Boolean, Date and byte[] (data). Plists cannot hold null: a null
 * value in a map leaves its key out, and a null list element is written as an empty dictionary
 * (so list positions are kept). Any other value throws IllegalArgumentException.
 */
public class PropertyListWriter {
	public static void writeObjectToStream(Object root, OutputStream out) throws IOException {
		XMLPropertyListWriter.write(toNS(root), out);
		out.flush();
	}

	private static NSObject toNS(Object v) {
		// Reached for a null root or a null list element; null map values never get here because
		// they are skipped first.
		if (v == null) {
			return new NSDictionary();
		}
		if (v instanceof Map) {
			NSDictionary d = new NSDictionary();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (e.getValue() != null) {
					// Keys become strings through String.valueOf, so a key of 5 is written as "5"
					// and read back as a String.
					d.put(String.valueOf(e.getKey()), toNS(e.getValue()));
				}
			}
			return d;
		}
		if (v instanceof List || v instanceof Object[]) {
			List<?> list = v instanceof List ? (List<?>) v : Arrays.asList((Object[]) v);
			List<NSObject> items = new ArrayList<NSObject>(list.size());
			for (Object item : list) {
				items.add(toNS(item));
			}
			return new NSArray(items.toArray(new NSObject[items.size()]));
		}
		if (v instanceof CharSequence) {
			return new NSString(v.toString());
		}
		if (v instanceof Boolean) {
			return new NSNumber((Boolean) v);
		}
		if (v instanceof Float) {
			// Going through Float.toString writes 0.1f as 0.1 rather than as its widened double,
			// 0.10000000149011612.
			return new NSNumber(Double.parseDouble(v.toString()));
		}
		if (v instanceof Double) {
			return new NSNumber((Double) v);
		}
		// Other Number types, such as BigInteger, match no branch and end in the exception.
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
			return new NSNumber(((Number) v).longValue());
		}
		if (v instanceof Date) {
			return new NSDate((Date) v);
		}
		if (v instanceof byte[]) {
			return new NSData((byte[]) v);
		}
		throw new IllegalArgumentException("Cannot write " + v.getClass().getName() + " to a property list: " + v);
	}
}
