package com.welronix.ui.view;

import com.welronix.ui.View;

/**
 * A view that may keep its drawing in an offscreen buffer of the given pixel type, redrawn when one
 * of the active changes happens. Here the subtree is always drawn directly, every frame, so the
 * buffering settings only describe that buffer; Window (the only subclass) turns buffering off.
 */
public class BufferedView extends View {
	/** The view whose framebuffer is being drawn into; Window.render sets it to itself. */
	protected static View currentFramebufferView;

	private boolean bufferingEnabled = true;
	private boolean opaque;
	private int bufferType = 5121;
	private int activeChanges = -1;

	public BufferedView() {
	}

	public boolean getBufferingEnabled() {
		return bufferingEnabled;
	}

	public void setBufferingEnabled(boolean enabled) {
		bufferingEnabled = enabled;
	}

	/** An opaque view fills its whole rectangle, so nothing behind it shows through. */
	public void setOpaque(boolean opaque) {
		this.opaque = opaque;
	}

	/** GL pixel type of the buffer (e.g. 33635 = GL_UNSIGNED_SHORT_5_6_5). */
	public void setBufferType(int type) {
		bufferType = type;
	}

	/** Mask of the changes that make the buffer redraw. */
	public void setActiveChanges(int changes) {
		activeChanges = changes;
	}

	/** Draws this view's content: its background. */
	@Override
	protected void doRender() {
		drawBufferedViewBackground();
	}

	/** Draws the background colour. */
	protected void drawBufferedViewBackground() {
		super.doRender();
	}
}
