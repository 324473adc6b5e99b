/*
 * Resizes the bitmap its superclass decodes by one fixed factor, so the texture receives the
 * scaled pixels and the scaled size.
 */
package com.welronix.ui.gl;

import android.graphics.Bitmap;

/**
 * An image resource decoded and resized by a factor (the image metadata "scale") before upload.
 */
public class ScaledImageDataProvider extends BitmapTextureDataProvider {
	private final float scale;

	private ScaledImageDataProvider(String name, float scale) {
		super(name, null, Format.AUTO);
		this.scale = scale;
	}

	public static ScaledImageDataProvider createWithName(String name, float scale) {
		return new ScaledImageDataProvider(name, scale);
	}

	@Override
	protected Bitmap loadBitmap() {
		Bitmap original = super.loadBitmap();
		// Each side is rounded and kept at least 1 pixel: a 2x200 image at scale 0.2 gives 1x40,
		// not 0x40.
		int width = Math.max(1, Math.round(original.getWidth() * scale));
		int height = Math.max(1, Math.round(original.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);
		// createScaledBitmap can return the source itself when the size is unchanged, and
		// recycling it then would free the result.
		if (scaled != original) {
			original.recycle();
		}
		return scaled;
	}
}
