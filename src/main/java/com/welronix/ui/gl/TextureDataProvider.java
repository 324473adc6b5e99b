/*
 * Sets the contract between a texture and whatever supplies its pixels. load and unload bracket
 * the pixel data in memory, and the size getters describe both the image and its texture.
 * setupTexture, copyTexture and adjustTransform let the provider take over creation, upload and
 * coordinate mapping.
 */
package com.welronix.ui.gl;

/**
 * Source of the pixels of a Texture2D. Texture2D calls load() before asking for sizes, then, on the
 * renderer thread, setupTexture() and copyTexture(target) to upload, and unload() to free the pixels.
 * load() may be called again later (after a lost GL context).
 */
public interface TextureDataProvider {
	/** Loads the pixel data; repeated calls while loaded do nothing. */
	public void load();

	/** Frees the pixel data loaded by load(). */
	public void unload();

	/** Size of the image itself. */
	public int getImageWidth();

	/**
	 * Height counterpart of getImageWidth, valid once load() has run.
	 */
	public int getImageHeight();

	/** Size of the GL texture holding the image, at least the image size (padded where GL needs it). */
	public int getTextureWidth();

	/**
	 * Where this exceeds getImageHeight, the image fills only part of the texture, for example 100
	 * of 128 rows.
	 */
	public int getTextureHeight();

	/** True if every pixel is opaque. */
	public boolean isOpaque();

	/**
	 * Lets the provider create the GL texture itself.
	 * 
	 * @return its GL name, or 0 to let Texture2D generate one and set its filter and wrap
	 */
	public int setupTexture();

	/** Uploads the pixels into the texture bound to the given target. */
	public void copyTexture(int target);

	/**
	 * Changes the texture-coordinate transform (a column-major 4x4 matrix) if the provider stores the
	 * image in an unusual way.
	 * 
	 * @return true if the transform was changed
	 */
	public boolean adjustTransform(float[] transform);
}
