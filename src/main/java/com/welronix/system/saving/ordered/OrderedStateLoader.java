/*
 * Reads back the flat binary stream OrderedStateSaver produces and turns every stream failure into
 * a StateSaverException. The constructor consumes the leading version int, so callers read their
 * values right after it. Reads must follow the exact order and types of the writes: the data has
 * no keys or type tags, so a read of the wrong type reinterprets the bytes instead of failing.
 */
package com.welronix.system.saving.ordered;

import com.welronix.system.saving.StateSaverException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the values an OrderedStateSaver wrote, in the order they were written. Reading past the
 * end throws StateSaverException.
 */
public class OrderedStateLoader {
	private final DataInputStream in;
	private final int dataVersion;

	public OrderedStateLoader(byte[] data) throws StateSaverException {
		if (data == null) {
			throw new StateSaverException("No data");
		}
		in = new DataInputStream(new ByteArrayInputStream(data));
		// Data shorter than four bytes already fails here, because the EOFException from readInt
		// is wrapped.
		dataVersion = readInt();
	}

	/** The version given to the OrderedStateSaver that wrote the data. */
	public int getDataVersion() {
		return dataVersion;
	}

	public int readInt() throws StateSaverException {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	public long readLong() throws StateSaverException {
		try {
			return in.readLong();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}

	public boolean readBoolean() throws StateSaverException {
		try {
			// Any nonzero byte reads as true.
			return in.readBoolean();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
	}
}
