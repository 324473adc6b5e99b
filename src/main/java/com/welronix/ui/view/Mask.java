package com.welronix.ui.view;

import com.welronix.ui.View;
import com.welronix.ui.gl.GLBridge;
import com.welronix.util.Point;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A shape that marks the stencil buffer instead of drawing colour, for a MaskedView drawn after it
 * (a later sibling). Drawing it first clears the stencil, so each mask stands alone. The shape is a
 * polygon in this view's coordinates: a convex polygon of the points, or the triangles the index
 * triples pick from them.
 */
public class Mask extends View {
	private final FloatBuffer vertices;
	private final ShortBuffer indices;
	private final int vertexCount;

	public Mask(Point[] points) {
		this(points, null);
	}

	public Mask(Point[] points, short[] triangleIndices) {
		vertexCount = points.length;
		vertices = ByteBuffer.allocateDirect(points.length * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (Point p : points)
			vertices.put(p.x).put(p.y);
		vertices.position(0);
		if (triangleIndices != null) {
			indices = ByteBuffer.allocateDirect(triangleIndices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
			indices.put(triangleIndices).position(0);
		} else {
			indices = null;
		}
	}

	@Override
	protected void doRender() {
		GLBridge gl = GLBridge.gl;
		gl.glClear(GL10.GL_STENCIL_BUFFER_BIT);
		gl.glEnable(GL10.GL_STENCIL_TEST);
		gl.glStencilFunc(GL10.GL_ALWAYS, 1, 0xff);
		gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_REPLACE);
		gl.glColorMask(false, false, false, false);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		if (indices != null) {
			gl.glDrawElements(GL10.GL_TRIANGLES, indices.capacity(), GL10.GL_UNSIGNED_SHORT, indices);
		} else {
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, vertexCount);
		}
		gl.glColorMask(true, true, true, true);
		gl.glDisable(GL10.GL_STENCIL_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}
}
