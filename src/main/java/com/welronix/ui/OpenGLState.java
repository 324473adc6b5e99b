/*
 * Keeps per-view GL overrides next to static mirrors of the values currently set on the renderer
 * thread, so nested views work like a stack without reading state back from GL. apply saves the
 * current mirror value in this instance, then writes the active value into the mirror and into GL.
 * restore copies the saved value back. Each apply must be matched by a restore on the same
 * instance before the next apply, because a second apply would overwrite the saved values.
 * resetFrameState gives the mirrors and GL a known start, and every viewport passes through
 * glViewport, which turns top-left rows into GL's bottom-left rows.
 */
package com.welronix.ui;

import android.opengl.GLES20;

import com.welronix.ui.gl.GLBridge;

/**
 * The GL state a View changes while it and its children are drawn: blend function, clear colour
 * and viewport. Each setter turns on its bit in the active-changes mask; View.render applies the
 * active parts before drawing and restores the previous values afterwards.
 */
public class OpenGLState {
	/**
	 * These are bits of the activeChanges mask, each marking one group of values to apply.
	 */
	public static final int BLEND_FUNCTION = 0x1;
	public static final int CLEAR_COLOR = 0x2;
	public static final int VIEWPORT = 0x2000;

	/** The values in effect on the renderer thread; reset by the Director at the start of a frame. */
	private static final int[] currentBlend = { GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE,
			GLES20.GL_ONE_MINUS_SRC_ALPHA };
	private static final float[] currentClear = { 0, 0, 0, 1 };
	private static final int[] currentViewport = new int[4];
	private static int framebufferViewOffsetX, framebufferViewOffsetY;

	/**
	 * The setters turn bits on here, apply reads the mask, and setActiveChanges can replace it.
	 */
	private int activeChanges;
	private final int[] blend = new int[4];
	private final float[] clear = new float[4];
	private final int[] viewport = new int[4];
	private final int[] savedBlend = new int[4];
	private final float[] savedClear = new float[4];
	private final int[] savedViewport = new int[4];
	/**
	 * Holds the mask as of the last apply, so restore undoes exactly what was applied even if
	 * activeChanges changes while the children draw.
	 */
	private int appliedChanges;

	/**
	 * Separate RGB and alpha blend factors, e.g. (1, 1, 1, 1) for additive drawing.
	 */
	public void setBlendFunction(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha) {
		blend[0] = srcRGB;
		blend[1] = dstRGB;
		blend[2] = srcAlpha;
		blend[3] = dstAlpha;
		activeChanges |= BLEND_FUNCTION;
	}

	public void setClearColor(float r, float g, float b, float a) {
		clear[0] = r;
		clear[1] = g;
		clear[2] = b;
		clear[3] = a;
		activeChanges |= CLEAR_COLOR;
	}

	/**
	 * A viewport in surface pixels measured from the top-left corner.
	 * 
	 * @param applyNow
	 *            also set it on GL at once (only on the renderer thread); otherwise it takes effect
	 *            when the owning view is drawn
	 */
	public void setViewport(int x, int y, int width, int height, boolean applyNow) {
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = width;
		viewport[3] = height;
		activeChanges |= VIEWPORT;
		// Off the renderer thread the value only waits in viewport. On it, the mirror is updated
		// along with GL, so a later apply saves the real value.
		if (applyNow && Director.isRendererThread()) {
			System.arraycopy(viewport, 0, currentViewport, 0, 4);
			glViewport(viewport);
		}
	}

	/**
	 * The origin, in surface pixels, of the view whose framebuffer is being drawn into (the window).
	 * Window-local rectangles such as clip rectangles are shifted by it.
	 */
	public static void setFramebufferViewOffset(int x, int y) {
		framebufferViewOffsetX = x;
		framebufferViewOffsetY = y;
	}

	static int getFramebufferViewOffsetX() {
		return framebufferViewOffsetX;
	}

	static int getFramebufferViewOffsetY() {
		return framebufferViewOffsetY;
	}

	int getActiveChanges() {
		return activeChanges;
	}

	void setActiveChanges(int activeChanges) {
		this.activeChanges = activeChanges;
	}

	/** Applies the active parts, remembering the values they replace. */
	void apply() {
		appliedChanges = activeChanges;
		if ((appliedChanges & BLEND_FUNCTION) != 0) {
			// The save comes before the mirror is overwritten; the other order would save the new
			// value, and restore would change nothing.
			System.arraycopy(currentBlend, 0, savedBlend, 0, 4);
			System.arraycopy(blend, 0, currentBlend, 0, 4);
			GLBridge.gl.glBlendFuncSeparate(blend[0], blend[1], blend[2], blend[3]);
		}
		if ((appliedChanges & CLEAR_COLOR) != 0) {
			System.arraycopy(currentClear, 0, savedClear, 0, 4);
			System.arraycopy(clear, 0, currentClear, 0, 4);
			GLBridge.gl.glClearColor(clear[0], clear[1], clear[2], clear[3]);
		}
		if ((appliedChanges & VIEWPORT) != 0) {
			System.arraycopy(currentViewport, 0, savedViewport, 0, 4);
			System.arraycopy(viewport, 0, currentViewport, 0, 4);
			glViewport(viewport);
		}
	}

	/** Puts back what apply() replaced. */
	void restore() {
		if ((appliedChanges & BLEND_FUNCTION) != 0) {
			System.arraycopy(savedBlend, 0, currentBlend, 0, 4);
			GLBridge.gl.glBlendFuncSeparate(currentBlend[0], currentBlend[1], currentBlend[2], currentBlend[3]);
		}
		if ((appliedChanges & CLEAR_COLOR) != 0) {
			System.arraycopy(savedClear, 0, currentClear, 0, 4);
			GLBridge.gl.glClearColor(currentClear[0], currentClear[1], currentClear[2], currentClear[3]);
		}
		if ((appliedChanges & VIEWPORT) != 0) {
			System.arraycopy(savedViewport, 0, currentViewport, 0, 4);
			glViewport(currentViewport);
		}
		// Clearing the mask makes a second restore without an apply do nothing.
		appliedChanges = 0;
	}

	/**
	 * Start-of-frame state: premultiplied-alpha blending, black clear colour and the given viewport
	 * (top-left based, surface pixels).
	 */
	static void resetFrameState(int x, int y, int width, int height) {
		// Blending is switched on here, so views only change the blend function and never enable
		// it.
		GLBridge.gl.glEnable(GLES20.GL_BLEND);
		currentBlend[0] = currentBlend[2] = GLES20.GL_ONE;
		currentBlend[1] = currentBlend[3] = GLES20.GL_ONE_MINUS_SRC_ALPHA;
		GLBridge.gl.glBlendFuncSeparate(currentBlend[0], currentBlend[1], currentBlend[2], currentBlend[3]);
		currentClear[0] = currentClear[1] = currentClear[2] = 0;
		currentClear[3] = 1;
		GLBridge.gl.glClearColor(0, 0, 0, 1);
		currentViewport[0] = x;
		currentViewport[1] = y;
		currentViewport[2] = width;
		currentViewport[3] = height;
		glViewport(currentViewport);
	}

	/** GL counts viewport rows from the bottom of the surface. */
	private static void glViewport(int[] v) {
		// For example, surface height 800, y 100 and height 200 give a GL y of 500.
		GLBridge.gl.glViewport(v[0], (int) Director.surfaceSize.height - v[1] - v[3], v[2], v[3]);
	}
}
