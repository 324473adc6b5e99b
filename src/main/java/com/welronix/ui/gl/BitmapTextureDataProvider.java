/*
 * Supplies texture pixels from an Android Bitmap for upload. load() obtains the bitmap (the one
 * passed in, or the named resource decoded through ResourceLoader), converts it to the requested
 * Format when that differs, and records its size and opacity; copyTexture then uploads it, padded
 * when the GL needs power-of-two sizes, and unload() frees it. A bitmap handed in by the caller is
 * never recycled here, while decoded and converted copies are.
 */
package com.welronix.ui.gl;

import static com.welronix.ui.gl.GLBridge.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welronix.system.ResourceLoader;
import com.welronix.util.MathUtilities;

import java.util.Locale;

/**
 * Texture pixels from an android.graphics.Bitmap: either a bitmap handed in (kept, so the texture can
 * be uploaded again after a lost context) or an image resource decoded on load() and freed on
 * unload(). Bitmaps are premultiplied, which matches the engine's premultiplied-alpha blending.
 */
public class BitmapTextureDataProvider implements TextureDataProvider {
	/**
	 * Storage format of the texture, named by the image metadata key "format" (the constant's name,
	 * any case). AUTO keeps the decoded bitmap's format.
	 */
	public enum Format {
		AUTO(null), RGBA_8888(Bitmap.Config.ARGB_8888), RGBA_4444(Bitmap.Config.ARGB_4444), RGB_565(
				Bitmap.Config.RGB_565), ALPHA_8(Bitmap.Config.ALPHA_8);

		final Bitmap.Config config;

		private Format(Bitmap.Config config) {
			this.config = config;
		}

		/** @return the format with that name, AUTO for null */
		public static Format getFormatFromString(String name) {
			// valueOf throws IllegalArgumentException for a name that matches no constant.
			return name == null ? AUTO : valueOf(name.toUpperCase(Locale.US));
		}
	}

	private final String name;
	private final Bitmap source;
	private final Format format;
	private Bitmap bitmap;
	private int width;
	private int height;
	private boolean opaque;

	protected BitmapTextureDataProvider(String name, Bitmap source, Format format) {
		this.name = name;
		this.source = source;
		// A null format is treated as AUTO, so format.config can be read without a null check.
		this.format = format == null ? Format.AUTO : format;
	}

	public static TextureDataProvider createWithBitmap(Bitmap bitmap, Format format) {
		return new BitmapTextureDataProvider(null, bitmap, format);
	}

	/** A provider that decodes the image resource of that name (through ResourceLoader) on load(). */
	static BitmapTextureDataProvider createWithName(String name, Format format) {
		return new BitmapTextureDataProvider(name, null, format);
	}

	/** @return the bitmap to upload: the one handed in, or the named resource decoded */
	protected Bitmap loadBitmap() {
		if (source != null) {
			return source;
		}
		Bitmap decoded = ResourceLoader.getInstance().loadBitmapNamed(name);
		if (decoded == null) {
			// A failed decode is an error rather than an empty texture.
			throw new RuntimeException("Unable to decode image " + name);
		}
		return decoded;
	}

	public void load() {
		// Calling load twice keeps the first bitmap; after unload the next load decodes again.
		if (bitmap == null) {
			Bitmap b = loadBitmap();
			if (format.config != null && b.getConfig() != format.config) {
				// The copy is a separate, immutable bitmap, so the intermediate can be freed
				// unless it is the caller's.
				Bitmap converted = b.copy(format.config, false);
				if (b != source) {
					b.recycle();
				}
				b = converted;
			}
			bitmap = b;
			width = b.getWidth();
			height = b.getHeight();
			// A bitmap without alpha is marked opaque.
			opaque = !b.hasAlpha();
		}
	}

	public void unload() {
		// The caller's source bitmap is left alive so load can use it again after a lost context.
		if (bitmap != null && bitmap != source) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	public int getImageWidth() {
		return width;
	}

	public int getImageHeight() {
		return height;
	}

	public int getTextureWidth() {
		// Without non-power-of-two support the size is rounded up with nextPowerOfTwo; the image
		// keeps its own size in getImageWidth.
		return Texture2D.getNonPowerOfTwoTexturesSupported() ? width : MathUtilities.nextPowerOfTwo(width);
	}

	public int getTextureHeight() {
		return Texture2D.getNonPowerOfTwoTexturesSupported() ? height : MathUtilities.nextPowerOfTwo(height);
	}

	public boolean isOpaque() {
		return opaque;
	}

	public int setupTexture() {
		return 0;
	}

	/** A texture larger than the image gets the image in its top-left corner. */
	public void copyTexture(int target) {
		// Needs a loaded bitmap; call load first.
		int textureWidth = getTextureWidth(), textureHeight = getTextureHeight();
		if (textureWidth == width && textureHeight == height) {
			gl.texImage2D(target, bitmap);
		} else {
			Bitmap padded = Bitmap.createBitmap(textureWidth, textureHeight,
					bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
			new Canvas(padded).drawBitmap(bitmap, 0, 0, null);
			gl.texImage2D(target, padded);
			// The padded copy is only needed for the upload and is freed right after.
			padded.recycle();
		}
	}

	public boolean adjustTransform(float[] transform) {
		return false;
	}
}
