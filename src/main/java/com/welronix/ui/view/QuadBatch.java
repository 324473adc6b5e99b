/*
 * Batches textured rectangles into static arrays and draws them all with one indexed draw call.
 * begin() empties the batch, and add() appends eight vertex floats and eight texture floats per
 * rectangle, growing the Java arrays as needed. draw() copies them into direct native-order
 * buffers, sets the GL client state, draws two triangles per rectangle and resets the count. All
 * state is static and shared, so every call must come from one thread.
 */
package com.welronix.ui.view;

import com.welronix.ui.gl.GLArray;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.gl.Texture2D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Collects textured rectangles and draws them with one call, on the renderer thread. Each
 * rectangle's four vertices are in triangle-strip order: top-left, bottom-left, top-right,
 * bottom-right (so even vertices are the top edge).
 */
final class QuadBatch {
	/**
	 * Eight floats per rectangle (four x,y vertices); room for 16 rectangles at first, doubled
	 * when full.
	 */
	private static float[] vertices = new float[8 * 16];
	private static float[] texCoords = new float[8 * 16];
	private static FloatBuffer vertexBuffer, texCoordBuffer;
	private static ShortBuffer indexBuffer;
	/**
	 * Number of rectangles the direct buffers and the index buffer can hold; zero until the first
	 * draw.
	 */
	private static int capacity;
	private static int count;

	private QuadBatch() {
	}

	static void begin() {
		count = 0;
	}

	/** Adds the rectangle (x0, y0)-(x1, y1) showing texture coordinates (u0, v0)-(u1, v1). */
	static void add(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1) {
		// Both arrays grow together by doubling, so they always have the same length.
		if ((count + 1) * 8 > vertices.length) {
			float[] grown = new float[vertices.length * 2];
			System.arraycopy(vertices, 0, grown, 0, vertices.length);
			vertices = grown;
			grown = new float[texCoords.length * 2];
			System.arraycopy(texCoords, 0, grown, 0, texCoords.length);
			texCoords = grown;
		}
		// Rectangle n starts at float n × 8; the third rectangle (count 2) fills floats 16 to 23.
		int i = count * 8;
		vertices[i] = x0;
		vertices[i + 1] = y0;
		vertices[i + 2] = x0;
		vertices[i + 3] = y1;
		vertices[i + 4] = x1;
		vertices[i + 5] = y0;
		vertices[i + 6] = x1;
		vertices[i + 7] = y1;
		texCoords[i] = u0;
		texCoords[i + 1] = v0;
		texCoords[i + 2] = u0;
		texCoords[i + 3] = v1;
		texCoords[i + 4] = u1;
		texCoords[i + 5] = v0;
		texCoords[i + 6] = u1;
		texCoords[i + 7] = v1;
		count++;
	}

	static int getCount() {
		return count;
	}

	/**
	 * Draws the rectangles added since begin() from the texture, in the premultiplied colour, or
	 * with the per-vertex colours of colorArray when it is not null.
	 */
	static void draw(Texture2D texture, float r, float g, float b, float a, GLArray colorArray) {
		if (count == 0) {
			return;
		}
		// Direct buffers are rebuilt only when the batch outgrows them; the index list never
		// changes after it is built, so it is filled once per growth.
		if (count > capacity) {
			capacity = Math.max(count, capacity * 2);
			vertexBuffer = ByteBuffer.allocateDirect(capacity * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			texCoordBuffer = ByteBuffer.allocateDirect(capacity * 8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			indexBuffer = ByteBuffer.allocateDirect(capacity * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
			for (int q = 0; q < capacity; q++) {
				// Quad q uses vertices 4q to 4q+3 as triangles (v, v+1, v+2) and (v+2, v+1, v+3);
				// quad 1 gives 4,5,6 and 6,5,7.
				short v = (short) (q * 4);
				indexBuffer.put(v).put((short) (v + 1)).put((short) (v + 2)).put((short) (v + 2)).put((short) (v + 1))
						.put((short) (v + 3));
			}
		}
		vertexBuffer.clear();
		// Rewinds after the copy so GL reads from the first vertex.
		vertexBuffer.put(vertices, 0, count * 8).position(0);
		texCoordBuffer.clear();
		texCoordBuffer.put(texCoords, 0, count * 8).position(0);
		// The index buffer's position was left at its end after filling, so it is rewound before
		// GL reads it.
		indexBuffer.position(0);

		GLBridge gl = GLBridge.gl;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		Texture2D.bind(texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
		if (colorArray != null) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(colorArray.size, colorArray.type, colorArray.stride, colorArray.inlineBuffer);
		} else {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColor4f(r, g, b, a);
		}
		// Six indices per rectangle: three rectangles draw 18 indices.
		gl.glDrawElements(GL10.GL_TRIANGLES, count * 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		if (colorArray != null) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		}
		// White is restored so later drawing is not tinted by this batch's colour.
		gl.glColor4f(1, 1, 1, 1);
		// The batch is empty after drawing, so the next add starts a new batch even without
		// begin().
		count = 0;
	}
}
