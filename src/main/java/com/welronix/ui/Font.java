/*
 * Caches one Font per face and loaded size, and one Typeface per face, in static maps guarded by
 * the Font class lock, so repeated getFont calls return the same object and therefore the same
 * glyph atlas. Each Font owns a Paint set to its face and size. The constructor reads the font
 * metrics once, and getGlyphInfo measures each character the first time it is asked for.
 * FontTextureAtlas reserves the box that getGlyphInfo reports and then calls drawGlyph to paint
 * the character into it, so the two methods must agree on the offsets. Both run under the Font
 * instance lock, which also guards the shared Paint and Rect.
 */
package com.welronix.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welronix.system.ConcreteApplication;
import com.welronix.util.Log;

import java.util.HashMap;

/**
 * A typeface at one pixel size, measured and rendered with android.graphics.Paint. The face "Foo"
 * is the asset fonts/Foo.ttf; without that asset (or for a null face) it is Typeface.DEFAULT.
 * <p>
 * Glyph ids are the UTF-16 code units of the characters. Every glyph has a box: the advance (wider
 * where the ink reaches past it) by the font's full height (FontMetrics top to bottom). Labels and
 * FontTextureAtlas use these boxes, so a glyph's atlas image and its GlyphInfo have the same size.
 */
public class Font {
	/** Size and placement of a glyph's box. */
	public static class GlyphInfo {
		/** Size of the box in pixels (whole numbers). */
		public final float width, height;
		/** How far the pen moves after this glyph. */
		public final float advance;
		/** Box position relative to the pen position and the top of the line (both 0 or less). */
		public final float offsetX, offsetY;

		GlyphInfo(float width, float height, float advance, float offsetX, float offsetY) {
			this.width = width;
			this.height = height;
			this.advance = advance;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}

	private static final HashMap<String, Font> fonts = new HashMap<String, Font>();
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private final float size;
	private final Paint paint;
	private final float ascent;
	private final float top;
	private final float lineHeight;
	private final float boxHeight;
	private final HashMap<Character, GlyphInfo> glyphs = new HashMap<Character, GlyphInfo>();
	private final Rect bounds = new Rect();
	/** The glyph atlas of this font, made by FontTextureAtlas.getAtlasForFont. */
	FontTextureAtlas atlas;

	/** Forgets the loaded fonts and typefaces (start of the application). */
	public static void initStatics() {
		synchronized (Font.class) {
			fonts.clear();
			typefaces.clear();
		}
	}

	/**
	 * @param face
	 *            the typeface name (asset fonts/&lt;face&gt;.ttf); null for the default typeface
	 * @param size
	 *            the size in pixels
	 * @param exactSize
	 *            false rounds the size to whole pixels, so nearby sizes share one font and glyph atlas
	 *            (getSize tells the size loaded)
	 */
	public static synchronized Font getFont(String face, float size, boolean exactSize) {
		// Sizes below one half round to 0 and are raised to 1, and the int result widens back to
		// float, so 12.6 becomes 13.0.
		float loadedSize = exactSize ? size : Math.max(1, Math.round(size));
		String key = face + "@" + loadedSize;
		Font font = fonts.get(key);
		if (font == null) {
			font = new Font(getTypeface(face), loadedSize);
			fonts.put(key, font);
		}
		return font;
	}

	/**
	 * Only getFont calls this, so it runs under the same class lock as initStatics. A face whose
	 * asset fails to load is cached as the default typeface, so the asset is not tried again. A
	 * null face is stored under the null key.
	 */
	private static Typeface getTypeface(String face) {
		Typeface typeface = typefaces.get(face);
		if (typeface == null) {
			typeface = Typeface.DEFAULT;
			if (face != null) {
				try {
					typeface = Typeface.createFromAsset(ConcreteApplication.getConcreteApplication().getAssets(),
							"fonts/" + face + ".ttf");
				} catch (RuntimeException e) {
					Log.w("Font fonts/%s.ttf not found, using the default typeface", face);
				}
			}
			typefaces.put(face, typeface);
		}
		return typeface;
	}

	private Font(Typeface typeface, float size) {
		this.size = size;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		paint.setColor(Color.WHITE);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Paint reports ascent and top as negative distances above the baseline. Ascent is kept as
		// a positive height and top is kept as it is.
		ascent = -metrics.ascent;
		top = metrics.top;
		lineHeight = paint.getFontSpacing();
		// Rounding up gives every glyph box, and so every atlas row, a whole pixel height.
		boxHeight = (float) Math.ceil(metrics.bottom - metrics.top);
	}

	/** @return the size in pixels the font was loaded at */
	public float getSize() {
		return size;
	}

	/** @return the distance between the tops of two lines */
	public float getLineHeight() {
		return lineHeight;
	}

	/** @return the advance of the string, the sum of its glyphs' advances, rounded up */
	public int getAdvanceForString(String string) {
		float advance = 0;
		for (int i = 0; i < string.length(); i++) {
			advance += getGlyphInfo(string.charAt(i)).advance;
		}
		// Rounding once, after the sum, keeps the fractions: three glyphs of 3.4 give 10.2,
		// returned as 11.
		return (int) Math.ceil(advance);
	}

	/** Writes the glyphs of chars[0..count) to glyphs[offset..offset+count). */
	public void getGlyphsForCharacters(short[] glyphs, int offset, char[] chars, int count) {
		for (int i = 0; i < count; i++) {
			// The cast keeps the UTF-16 bits and getGlyphInfos casts back to char, so the round
			// trip is exact even for code units that become negative shorts.
			glyphs[offset + i] = (short) chars[i];
		}
	}

	/** @return the infos of all the given glyphs, in the same order */
	public GlyphInfo[] getGlyphInfos(short[] glyphs) {
		GlyphInfo[] infos = new GlyphInfo[glyphs.length];
		for (int i = 0; i < glyphs.length; i++) {
			infos[i] = getGlyphInfo((char) glyphs[i]);
		}
		return infos;
	}

	/** @return the box of the character's glyph (measured once) */
	public synchronized GlyphInfo getGlyphInfo(char c) {
		GlyphInfo info = glyphs.get(c);
		if (info == null) {
			String s = String.valueOf(c);
			float advance = paint.measureText(s);
			paint.getTextBounds(s, 0, 1, bounds);
			// The box starts at the pen unless ink reaches left of it, and ends at the advance
			// unless ink reaches past it. For example, advance 7.3 with ink from -1 to 8 gives
			// left -1, right 8, width 9 and offsetX -1.
			float left = Math.min(0, bounds.left);
			float right = (float) Math.ceil(Math.max(advance, bounds.right));
			// offsetY is the font's top minus its ascent, the same for every glyph: with ascent
			// -18 and top -21 it is -3.
			info = new GlyphInfo(right - left, boxHeight, advance, left, ascent + top);
			glyphs.put(c, info);
		}
		return info;
	}

	/** Draws the character's glyph (white) with the top-left corner of its box at (x, y). */
	synchronized void drawGlyph(Canvas canvas, char c, float x, float y) {
		// Subtracting offsetX moves the pen right of the box's left edge. Subtracting the negative
		// top puts the baseline that far below y, so the ink lands inside the reserved box.
		canvas.drawText(String.valueOf(c), x - getGlyphInfo(c).offsetX, y - top, paint);
	}
}
