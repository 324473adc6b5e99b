package com.welronix.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility functions for dealing with InputStreams and OutputStreams.
 *
 */
public class IOUtils {
	/**
	 * Returns the contents of the passed InputStream as a byte array.  Also closes the stream.
	 */
	public static byte[] streamToByteArray(InputStream in) throws IOException {
		return streamToByteArray(in, null);
	}

	/**
	 * Returns the contents of the passed InputStream as a byte array.  If countHolder is non-null
	 * and contains at least one integer, then countHolder[0] will be set to the number of bytes read,
	 * and the returned byte array may be larger than that number.  Also closes the stream.
	 */
	public static byte[] streamToByteArray(InputStream in, int[] countHolder) throws IOException {
		return streamToByteArray(in, countHolder, 0);
	}

	/**
	 * Returns the contents of the passed InputStream as a byte array. If countHolder is non-null
	 * and contains at least one integer, then countHolder[0] will be set to the number of bytes read
	 * and the returned byte array may be larger than that number. Also closes the stream.
	 */
	public static byte[] streamToByteArray(InputStream in, int[] countHolder, int maxLength) throws IOException {
		// If an upper bound on the input stream is known, we don't need to start small
		// else, start with 16K.
		byte[] result = new byte[maxLength <= 0 ? 16384 : maxLength];
		int numRead = 0;
		byte[] allocated;
		try {
			while (true) {
				int read;
				allocated = result;
				// The buffer doubles only when it is full, so the read below always asks for at
				// least one byte and a 0 return cannot mean it is full.
				if (allocated.length == numRead) {
					allocated = new byte[result.length*2];
					System.arraycopy(result, 0, allocated, 0, numRead);
				}
				read = in.read(allocated, numRead, allocated.length-numRead);
				if (read >= 0) {
					numRead += read;
				}
				if (read < 0) {
					// We got to the end of the stream, so break
					break;
				} else {
					result = allocated;
				}
			}
		} finally {
			in.close();
		}
		// Once the loop ends, allocated holds every byte read, including when the last pass grew
		// the array and then hit the end of the stream.
		result = allocated;
		if (countHolder != null) {
			// countHolder must have at least one element. The array returned with it is the
			// untrimmed buffer.
			countHolder[0] = numRead;
		} else if (numRead != result.length) {
			// There's no count holder, so we try to return exactly the right
			// sized array.  But if we already have exactly the right size,
			// it is silly to make a copy.
			byte[] trimmed = new byte[numRead];
			System.arraycopy(result, 0, trimmed, 0, numRead);
			result = trimmed;
		}
		return result;
	}
}
