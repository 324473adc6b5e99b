/*
 * Builds the byte array that OrderedStateLoader reads. The constructor writes the version int
 * first, and each write call then appends one value. getData copies out everything written so far,
 * so it can be called again while writing goes on.
 */
package com.welronix.system.saving.ordered;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes values one after another in a compact binary form that OrderedStateLoader reads back in
 * the same order: a 4-byte data version first, then each int as 4 bytes, long as 8 bytes and
 * boolean as 1 byte (big-endian).
 */
public class OrderedStateSaver {
	private final ByteArrayOutputStream bytes;
	private final DataOutputStream out;

	/**
	 * @param dataVersion Stored first; OrderedStateLoader.getDataVersion returns it
	 * @param initialCapacity Expected size in bytes (the buffer grows as needed)
	 */
	public OrderedStateSaver(int dataVersion, int initialCapacity) {
		// At least four bytes, so the version fits without the buffer growing; this also keeps a
		// negative capacity, which ByteArrayOutputStream rejects, from reaching it.
		bytes = new ByteArrayOutputStream(Math.max(initialCapacity, 4));
		out = new DataOutputStream(bytes);
		write(dataVersion);
	}

	public void write(int value) {
		// The target is an in-memory buffer, so the checked IOException that DataOutputStream
		// declares is only rethrown unchecked.
		try {
			out.writeInt(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void write(long value) {
		try {
			out.writeLong(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void write(boolean value) {
		try {
			out.writeBoolean(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Everything written so far, version first. */
	public byte[] getData() {
		return bytes.toByteArray();
	}
}
