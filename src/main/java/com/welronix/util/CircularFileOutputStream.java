/*
 * Keeps at most maxSize data bytes after a header of the tag plus the int offset of the write
 * head. Writes that pass the end wrap to just after the header, overwriting the oldest bytes.
 * Every write updates the stored head, which CircularFileInputStream uses as its starting point.
 */
package com.welronix.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class CircularFileOutputStream extends OutputStream {

	static final byte[] HEADER_TAG = "\0\0CF".getBytes();
	static final int HEADER_SIZE = HEADER_TAG.length+4;
	private RandomAccessFile file;
	private int maxSize;
	
	public CircularFileOutputStream(File file, int maxSize) throws IOException {
		
		if (maxSize < 0) {
			throw new IOException("Invalid max file size");
		}
		
		this.file = new RandomAccessFile(file, "rw");
		this.maxSize = maxSize;
		
		// Integer.MAX_VALUE sends a file with no valid header into the reset branch below.
		int p = Integer.MAX_VALUE;
		if (this.file.length() >= HEADER_SIZE) {
			byte[] tag = new byte[HEADER_TAG.length];
			this.file.read(tag);
			if (Arrays.equals(tag, HEADER_TAG)) {
				p = this.file.readInt();
				if (this.file.length() > HEADER_SIZE+maxSize) {
					// A file longer than the current limit is cut down to it.
					this.file.setLength(HEADER_SIZE+maxSize);
				}
			}
		}
		if (p > this.file.length()) {
			p = HEADER_SIZE;
			this.file.setLength(0);
			this.file.write(HEADER_TAG);
			this.file.writeInt(p);
		} else {
			if (p == this.file.length() && this.file.length() == maxSize) {
				p = HEADER_SIZE;
			}
			this.file.seek(p);
		}
	}
	
	private byte[] SINGLE_BYTE_BUFFER = { 0 };
	
	@Override
	public void write(int oneByte) throws IOException {
		SINGLE_BYTE_BUFFER[0] = (byte) oneByte;
		write(SINGLE_BYTE_BUFFER, 0, 1);
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}
	
	@Override
	public void write(byte[] buffer, int start, int length) throws IOException {
		if (length > maxSize) {
			// Only the last maxSize bytes can survive; maxSize 100 and length 250 keep bytes 150
			// to 249.
			start += length-maxSize;
			length = maxSize;
		}
		int p = (int) (file.getFilePointer());
		int future = p+length;
		if (future > maxSize+HEADER_SIZE) {
			int end = future-maxSize-HEADER_SIZE;
			int max = length-end;
			// write to file, change the head value, write to head
			file.write(buffer, start, max);
			file.seek(HEADER_TAG.length);
			// After writeInt the pointer sits just past the header, so the tail goes there. Taking
			// HEADER_SIZE as 8, maxSize 100, pointer 90 and length 30 give end 12 and max 18: 18
			// bytes fill 90 to 107, 12 fill 8 to 19, and the head becomes 20.
			file.writeInt(HEADER_SIZE+end);
			file.write(buffer, start+max, end);
		} else {
			// write the data to the file, then write the new head.
			file.write(buffer, start, length);
			p = (int) (file.getFilePointer());
			file.seek(HEADER_TAG.length);
			file.writeInt(p);
			// Return to the end of the new data so the next write continues from it.
			file.seek(p);
		}
	}
	
	@Override
	public void close() throws IOException {
		file.close();
	}
}
