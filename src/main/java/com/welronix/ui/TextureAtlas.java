/*
 * Loads named sprite sheets from property-list resources and turns a sprite's pixel rectangle into
 * texture coordinates. getAtlasNamed parses a resource once per name into SubtextureInfo records
 * held by the atlas, and keeps the atlas in a static map. getInfoForSprite looks a record up. The
 * record's getTexture then asks its atlas for the image, which is loaded on first use, and scales
 * the rectangle by it.
 */
package com.welronix.ui;

import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.WeakValueHashMap;

import java.util.HashMap;
import java.util.List;

/**
 * A sprite sheet: one image holding many named sprites. An atlas resource "name.atlas" is a
 * property list { texture = "&lt;image common name&gt;"; sprites = { "&lt;sprite name&gt;" = (x, y, w, h); }; }
 * with integer pixel rectangles, origin at the image's top-left. The image is loaded through
 * Image.getImage when first drawn.
 */
public class TextureAtlas {
	/** Where a sprite lies in its atlas image, in pixels. */
	public static class SubtextureInfo {
		public final int x, y, width, height;
		/** The sprite's name in its atlas (a glyph's character in a FontTextureAtlas). */
		public final String name;
		private final TextureAtlas atlas;

		SubtextureInfo(TextureAtlas atlas, String name, int x, int y, int width, int height) {
			this.atlas = atlas;
			this.name = name;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/**
		 * @param coordinates
		 *            receives the texture coordinates {left, top, right, bottom}
		 * @return the texture to draw the sprite from
		 */
		public Texture2D getTexture(float[] coordinates) {
			Image image = atlas.getImage();
			// Texture units per image pixel. For example, an image spanning 0 to 0.5 across 256
			// pixels gives 0.5/256, so a sprite at x 64 with width 32 maps to 0.125..0.1875.
			float scaleX = (image.getRight() - image.getLeft()) / image.getWidth();
			float scaleY = (image.getBottom() - image.getTop()) / image.getHeight();
			coordinates[0] = image.getLeft() + x * scaleX;
			coordinates[1] = image.getTop() + y * scaleY;
			coordinates[2] = coordinates[0] + width * scaleX;
			coordinates[3] = coordinates[1] + height * scaleY;
			return image.getTexture();
		}
	}

	/**
	 * Keyed by resource name; every read and write happens inside synchronized (atlases).
	 */
	private static final WeakValueHashMap<String, TextureAtlas> atlases = new WeakValueHashMap<String, TextureAtlas>();

	private final String imageName;
	private Image image;
	private final HashMap<String, SubtextureInfo> sprites = new HashMap<String, SubtextureInfo>();

	/** @param imageName the common name of the atlas image; null for atlases that make their own image */
	protected TextureAtlas(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * @param name
	 *            the atlas resource, e.g. "particles.atlas"
	 * @return the atlas (shared while in use); throws if the resource cannot be read
	 */
	public static TextureAtlas getAtlasNamed(String name) {
		synchronized (atlases) {
			TextureAtlas atlas = atlases.get(name);
			if (atlas == null) {
				Dictionary dict = Dictionary.getDictionaryNamed(name);
				if (dict == null) {
					throw new RuntimeException("Error loading texture atlas: " + name);
				}
				atlas = new TextureAtlas(dict.getString("texture"));
				Dictionary sprites = dict.getDictionary("sprites");
				for (String sprite : sprites.keySet()) {
					List<Number> rect = sprites.getList(sprite);
					// Each entry must list at least four numbers, read as x, y, width and height;
					// intValue truncates fractional values.
					atlas.sprites.put(sprite, new SubtextureInfo(atlas, sprite, rect.get(0).intValue(), rect.get(1).intValue(),
							rect.get(2).intValue(), rect.get(3).intValue()));
				}
				// Cached only after every sprite has parsed, so a failing entry leaves nothing in
				// the map.
				atlases.put(name, atlas);
			}
			return atlas;
		}
	}

	/** @return the sprite's rectangle, or null if the atlas has no sprite of that name */
	public SubtextureInfo getInfoForSprite(String spriteName) {
		return sprites.get(spriteName);
	}

	/** @return the image the sprite rectangles refer to */
	protected synchronized Image getImage() {
		// Loaded lazily under the atlas's lock, so concurrent first draws load the image once.
		if (image == null) {
			image = Image.getImage(imageName);
		}
		return image;
	}
}
