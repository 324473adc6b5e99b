/*
 * Holds one vertex attribute pointer as plain mutable fields, letting GLBridge keep ES 1.x
 * client-array state and feed it to shader attributes later.
 */
package com.welronix.ui.gl;

import java.nio.Buffer;

/**
 * Describes one vertex attribute array: components per vertex, GL component type, stride in bytes,
 * and where the data is: a client-side buffer (inlineBuffer) or, when that is null, a byte offset
 * into the bound vertex buffer object.
 */
public class GLArray {
	public int size;
	public int type;
	public int stride;
	public int offset;
	public Buffer inlineBuffer;

	/**
	 * GLBridge reuses each instance through set instead of allocating a new one per pointer call.
	 */
	public GLArray(int size, int type, int stride, int offset, Buffer inlineBuffer) {
		set(size, type, stride, offset, inlineBuffer);
	}

	void set(int size, int type, int stride, int offset, Buffer inlineBuffer) {
		this.size = size;
		this.type = type;
		this.stride = stride;
		this.offset = offset;
		this.inlineBuffer = inlineBuffer;
	}
}
