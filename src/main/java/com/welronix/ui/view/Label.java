package com.welronix.ui.view;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Font;
import com.welronix.ui.FontTextureAtlas;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.View;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.AnchorAlignment;
import com.welronix.util.Dictionary;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;

/**
 * Text in a Font, drawn glyph by glyph from the font's FontTextureAtlas. Lines break at '\n' and,
 * when wrapping is on, at spaces (or inside a word too long for the line) to fit the view's width.
 * The alignment places each line horizontally and the block of lines vertically in the view.
 * Setting the text does not resize the view; sizeToFit does.
 * <p>
 * A style is a dictionary of the layout's properties at a key path: { font = {face; size}; color;
 * scale } (color default white, scale default 1), the same keys as a label dictionary. Label() uses
 * the style "Label"; a style that is missing, or lacks a font, falls back to it, and without it the
 * default typeface at 16 pixels is used.
 */
public class Label extends View {
	/** Key path of the default style in the layout's properties. */
	private static final String DEFAULT_STYLE = "Label";
	private static final float DEFAULT_FONT_SIZE = 16;

	private CharSequence text = "";
	private Font font;
	private AnchorAlignment alignment = AnchorAlignment.TOP_LEFT;
	private boolean wraps;
	private float tracking;

	private boolean layoutValid;
	private float layoutWidth;
	/** Per line: start and end index in the text. */
	private final ArrayList<int[]> lines = new ArrayList<int[]>();
	private float[] lineWidths = new float[0];
	private final float[] coordinates = new float[4];

	public Label() {
		this(DEFAULT_STYLE);
	}

	/** @param style key path of the style dictionary in the layout's properties */
	public Label(String style) {
		Dictionary properties = Layout.getDefaultProperties();
		Dictionary dict = properties != null ? properties.getChildDictionary(style, false) : null;
		Dictionary defaults = properties != null ? properties.getChildDictionary(DEFAULT_STYLE, false) : null;
		Font styleFont = dict != null ? dict.getFont("font") : null;
		if (styleFont == null && defaults != null) {
			styleFont = defaults.getFont("font");
		}
		setFont(styleFont != null ? styleFont : Font.getFont(null, DEFAULT_FONT_SIZE, false));
		Dictionary colorAndScale = dict != null ? dict : defaults;
		if (colorAndScale != null) {
			setColor(colorAndScale.getColor("color", 1, 1, 1, 1));
			setScale(colorAndScale.getFloat("scale", 1));
		}
		setSize(0, font.getLineHeight());
		// a label takes no touches unless interaction is enabled on it (they go to the view below)
		setInteractionEnabled(false);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
		layoutValid = false;
	}

	public CharSequence getText() {
		return text;
	}

	public void setText(CharSequence text) {
		this.text = text != null ? text : "";
		layoutValid = false;
	}

	public void setAlignment(AnchorAlignment alignment) {
		this.alignment = alignment;
	}

	public void setWraps(boolean wraps) {
		this.wraps = wraps;
		layoutValid = false;
	}

	/** @param tracking extra space between neighbouring letters, in pixels of the font */
	public void setTracking(float tracking) {
		this.tracking = tracking;
		layoutValid = false;
	}

	public void setColor(RGBAColor color) {
		setColor(color.r, color.g, color.b, color.a);
	}

	/**
	 * Sizes the view to the text: the widest line by the lines' height. A wrapping label with a
	 * width keeps that width and only takes the height.
	 */
	@Override
	public void sizeToFit() {
		boolean keepWidth = wraps && getWidth() > 0;
		layout(keepWidth ? getWidth() : 0);
		float widest = 0;
		for (int i = 0; i < lines.size(); i++)
			widest = Math.max(widest, lineWidths[i]);
		setSize(keepWidth ? getWidth() : (float) Math.ceil(widest), lines.size() * font.getLineHeight());
	}

	/** Breaks the text into lines; maxWidth 0 breaks at '\n' only. */
	private void layout(float maxWidth) {
		lines.clear();
		String s = text.toString();
		int n = s.length();
		int lineStart = 0, lastSpace = -1;
		float width = 0;
		for (int i = 0; i <= n; i++) {
			char c = i < n ? s.charAt(i) : '\n';
			if (c == '\n') {
				lines.add(new int[] { lineStart, i });
				lineStart = i + 1;
				lastSpace = -1;
				width = 0;
				continue;
			}
			float advance = font.getGlyphInfo(c).advance + (i > lineStart ? tracking : 0);
			if (maxWidth > 0 && i > lineStart && width + advance > maxWidth) {
				if (lastSpace > lineStart) {
					lines.add(new int[] { lineStart, lastSpace });
					lineStart = lastSpace + 1;
				} else {
					lines.add(new int[] { lineStart, i });
					lineStart = i;
				}
				lastSpace = -1;
				width = measure(s, lineStart, i);
				advance = font.getGlyphInfo(c).advance + (i > lineStart ? tracking : 0);
			}
			if (c == ' ') {
				lastSpace = i;
			}
			width += advance;
		}
		if (lineWidths.length < lines.size()) {
			lineWidths = new float[lines.size()];
		}
		for (int i = 0; i < lines.size(); i++)
			lineWidths[i] = measure(s, lines.get(i)[0], lines.get(i)[1]);
		layoutWidth = maxWidth;
		layoutValid = true;
	}

	private float measure(String s, int start, int end) {
		float width = 0;
		for (int i = start; i < end; i++)
			width += font.getGlyphInfo(s.charAt(i)).advance;
		return end > start ? width + tracking * (end - start - 1) : 0;
	}

	@Override
	protected void doRender() {
		super.doRender();
		float maxWidth = wraps ? getWidth() : 0;
		if (!layoutValid || layoutWidth != maxWidth) {
			layout(maxWidth);
		}
		String s = text.toString();
		FontTextureAtlas atlas = FontTextureAtlas.getAtlasForFont(font);
		for (int i = 0; i < s.length(); i++)
			atlas.getInfoForGlyph((short) s.charAt(i));

		float lineHeight = font.getLineHeight();
		float lineTop = (getHeight() - lines.size() * lineHeight) * alignment.verticalFactor;
		Texture2D texture = null;
		QuadBatch.begin();
		for (int l = 0; l < lines.size(); l++, lineTop += lineHeight) {
			int[] line = lines.get(l);
			float penX = (getWidth() - lineWidths[l]) * alignment.horizontalFactor;
			for (int i = line[0]; i < line[1]; i++) {
				char c = s.charAt(i);
				Font.GlyphInfo glyph = font.getGlyphInfo(c);
				if (!Character.isWhitespace(c)) {
					TextureAtlas.SubtextureInfo info = atlas.getInfoForGlyph((short) c);
					texture = info.getTexture(coordinates);
					float x = penX + glyph.offsetX, y = lineTop + glyph.offsetY;
					QuadBatch.add(x, y, x + info.width, y + info.height, coordinates[0], coordinates[1], coordinates[2],
							coordinates[3]);
				}
				penX += glyph.advance + tracking;
			}
		}
		QuadBatch.draw(texture, premultipliedR, premultipliedG, premultipliedB, premultipliedA, null);
	}
}
