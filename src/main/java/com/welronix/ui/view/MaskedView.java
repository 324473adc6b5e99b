package com.welronix.ui.view;

import com.welronix.ui.View;
import com.welronix.ui.gl.GLBridge;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view whose content and children are clipped by the stencil marks of the Mask drawn before it
 * (a Mask inserted below it in the same parent).
 */
public class MaskedView extends View {
	private final boolean insideMask;

	/**
	 * @param insideMask
	 *            true draws only where the mask's shape is, false only where it is not
	 */
	public MaskedView(boolean insideMask) {
		this.insideMask = insideMask;
	}

	@Override
	public void render() {
		GLBridge gl = GLBridge.gl;
		gl.glEnable(GL10.GL_STENCIL_TEST);
		gl.glStencilFunc(insideMask ? GL10.GL_EQUAL : GL10.GL_NOTEQUAL, 1, 0xff);
		gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_KEEP);
		super.render();
		gl.glDisable(GL10.GL_STENCIL_TEST);
	}
}
