/*
 * Packs a Font's glyph boxes row by row into one growing ARGB bitmap, drawing each glyph with
 * Font.drawGlyph at the spot its SubtextureInfo records. getInfoForGlyph places a glyph, starting
 * a new row when the current one is full and doubling the bitmap height when the rows run out. It
 * then drops the cached Image, so the next getImage builds a texture from a snapshot of the
 * bitmap.
 */
package com.welronix.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;

import java.util.HashMap;

/**
 * The glyphs of a Font rendered white (premultiplied alpha) into one texture. Printable ASCII is
 * rendered when the atlas is made; other characters are added when first asked for, and the texture
 * is then made again from the grown bitmap. Glyphs never move, so rectangles handed out stay valid.
 */
public class FontTextureAtlas extends TextureAtlas {
	private static final int PADDING = 1;

	private final Font font;
	private final HashMap<Character, SubtextureInfo> glyphs = new HashMap<Character, SubtextureInfo>();
	private Bitmap bitmap;
	private Canvas canvas;
	private int penX, penY, rowHeight;
	private Image image;

	/** @return the glyph atlas of the font (one per font) */
	public static FontTextureAtlas getAtlasForFont(Font font) {
		// Locks the Font, the monitor that also guards its atlas field, so two threads cannot
		// build two atlases.
		synchronized (font) {
			if (font.atlas == null) {
				font.atlas = new FontTextureAtlas(font);
			}
			return font.atlas;
		}
	}

	private FontTextureAtlas(Font font) {
		super(null);
		this.font = font;
		// All glyph boxes share the font's box height, so 'M' only supplies it. For example,
		// height 20 gives a cell of 22 and a 256 by 64 bitmap.
		int cell = (int) font.getGlyphInfo('M').height + 2 * PADDING;
		int width = Math.min(2048, powerOfTwo(cell * 10));
		bitmap = Bitmap.createBitmap(width, powerOfTwo(cell * 2), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		for (char c = ' '; c <= '~'; c++) {
			getInfoForGlyph((short) c);
		}
	}

	private static int powerOfTwo(int value) {
		int p = 1;
		// Finds the smallest power of two not below value, which is 1 for values of 1 or less.
		while (p < value)
			p <<= 1;
		return p;
	}

	/** @return the rectangle of the glyph (see Font.getGlyphsForCharacters) in this atlas */
	public synchronized SubtextureInfo getInfoForGlyph(short glyph) {
		char c = (char) glyph;
		SubtextureInfo info = glyphs.get(c);
		if (info == null) {
			Font.GlyphInfo glyphInfo = font.getGlyphInfo(c);
			int w = (int) glyphInfo.width, h = (int) glyphInfo.height;
			if (penX + w + 2 * PADDING > bitmap.getWidth()) {
				penX = 0;
				penY += rowHeight;
				rowHeight = 0;
			}
			// The height doubles until the glyph fits, and the old pixels are copied over first,
			// so glyphs already placed keep their rectangles.
			while (penY + h + 2 * PADDING > bitmap.getHeight()) {
				Bitmap grown = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() * 2, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(grown);
				canvas.drawBitmap(bitmap, 0, 0, null);
				bitmap.recycle();
				bitmap = grown;
			}
			font.drawGlyph(canvas, c, penX + PADDING, penY + PADDING);
			info = new SubtextureInfo(this, String.valueOf(c), penX + PADDING, penY + PADDING, w, h);
			glyphs.put(c, info);
			penX += w + 2 * PADDING;
			rowHeight = Math.max(rowHeight, h + 2 * PADDING);
			image = null;
		}
		return info;
	}

	/** The image of all glyphs added so far; made again after glyphs were added. */
	@Override
	protected synchronized Image getImage() {
		if (image == null) {
			// The immutable copy keeps the texture's pixels apart from the bitmap that later
			// glyphs are drawn into.
			image = new Image(Texture2D.createThrowawayTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(
					bitmap.copy(Bitmap.Config.ARGB_8888, false), BitmapTextureDataProvider.Format.AUTO)));
		}
		return image;
	}
}
