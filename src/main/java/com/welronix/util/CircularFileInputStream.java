/*
 * Reads back a file written by CircularFileOutputStream as one stream, oldest bytes first. The
 * constructor checks the header tag and seeks to the stored head offset. Reads then run to the end
 * of the file, wrap to just after the header, and stop once every data byte has been returned
 * once.
 */
package com.welronix.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class CircularFileInputStream extends InputStream {

	private RandomAccessFile file;
	private int length;
	private int remaining;
	
	public CircularFileInputStream(File file) throws IOException {
		this.file = new RandomAccessFile(file, "r");
		
		if (file.length() < CircularFileOutputStream.HEADER_SIZE) {
			throw new IOException("File was not parsable as circular.");
		}
		
		byte[] tag = new byte[CircularFileOutputStream.HEADER_TAG.length];
		this.file.read(tag);
		if (!Arrays.equals(tag, CircularFileOutputStream.HEADER_TAG)) {
			throw new IOException("File was not parsable as circular.");
		}
		
		// The head is where the writer continues, so in a wrapped file it is also the oldest byte;
		// a head at or past the end means reading starts right after the header.
		int p = this.file.readInt();
		if (p >= this.file.length()) {
			p = CircularFileOutputStream.HEADER_SIZE;
		}
		this.file.seek(p);
		// Every byte after the header counts as data, whether or not the file has wrapped.
		length = (int) (this.file.length() - CircularFileOutputStream.HEADER_SIZE);
		remaining = length;
	}
	
	public int size() throws IOException {
		return length;
	}
	
	@Override
	public int available() {
		return remaining;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int length) throws IOException {
		int count = -1;
		if (remaining > 0) {
			count = 0;
			while (length > 0 && remaining > 0) {
				int read = file.read(buffer, byteOffset, Math.min(length, remaining));
				length -= read;
				remaining -= read;
				byteOffset += read;
				count += read;
				// Seeking back here keeps the next file.read off end of file; e.g. head 58 in a
				// 108-byte file reads 58 to 107, then header end to 57.
				if (file.length() == file.getFilePointer()) {
					file.seek(CircularFileOutputStream.HEADER_SIZE);
				}
			}
		}
		return count;
	}
	
	private byte[] SINGLE_BYTE_BUFFER = { 0 };

	@Override
	public int read() throws IOException {
		int result = -1;
		if (remaining > 0 && read(SINGLE_BYTE_BUFFER, 0, 1) > 0) {
			// Masking gives 0 to 255, so a stored 0xFF byte is not confused with the -1 end
			// marker.
			result = SINGLE_BYTE_BUFFER[0] & 0xff;
		}
		return result;
	}
	
	@Override
	public void close() throws IOException {
		file.close();
	}
}
