// Stand-in for the device's text measurement behind android.graphics.Paint (a Robolectric shadow over ShadowPaint);
// measures no real font.
package com.welronix.host;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Host stand-in for text measurement, on top of Robolectric's ShadowPaint, whose default graphics mode
 * measures a pixel a character and gives zero font metrics and text bounds. Here every character has the
 * same advance, and the metrics and bounds have a sans face's proportions, all in step with the paint's
 * text size, so the same on every machine. Drawing stays Robolectric's.
 */
@Implements(Paint.class)
public class ShadowHostPaint extends ShadowPaint {
	/** Proportions of the text size: a character's advance, the font's metrics, a capital's height. */
	private static final float ADVANCE = 0.6f, TOP = -1.05f, ASCENT = -0.93f, DESCENT = 0.24f, BOTTOM = 0.3f,
			CAP_HEIGHT = 0.73f;

	@Implementation
	protected float getFontMetrics(Paint.FontMetrics metrics) {
		float size = getTextSize();
		if (metrics != null) {
			metrics.top = TOP * size;
			metrics.ascent = ASCENT * size;
			metrics.descent = DESCENT * size;
			metrics.bottom = BOTTOM * size;
			metrics.leading = 0;
		}
		return (DESCENT - ASCENT) * size;
	}

	@Implementation
	protected int getFontMetricsInt(Paint.FontMetricsInt metrics) {
		float size = getTextSize();
		if (metrics != null) {
			metrics.top = (int) Math.floor(TOP * size);
			metrics.ascent = Math.round(ASCENT * size);
			metrics.descent = Math.round(DESCENT * size);
			metrics.bottom = (int) Math.ceil(BOTTOM * size);
			metrics.leading = 0;
		}
		return Math.round(DESCENT * size) - Math.round(ASCENT * size);
	}

	@Implementation
	protected float measureText(String text) {
		return text.length() * ADVANCE * getTextSize();
	}

	@Implementation
	protected float measureText(String text, int start, int end) {
		// Android's Paint throws IndexOutOfBoundsException when start and end do not fit the text.
		// Here no range is checked, so any pair gives end - start advances, negative when end
		// comes first.
		return (end - start) * ADVANCE * getTextSize();
	}

	@Implementation
	protected float measureText(CharSequence text, int start, int end) {
		return (end - start) * ADVANCE * getTextSize();
	}

	@Implementation
	protected float measureText(char[] text, int index, int count) {
		return count * ADVANCE * getTextSize();
	}

	/** The ink of the characters start..end: from the baseline up a capital's height, as wide as their advances. */
	@Implementation
	protected void getTextBounds(String text, int start, int end, Rect bounds) {
		float size = getTextSize();
		bounds.set(0, -Math.round(CAP_HEIGHT * size), Math.round((end - start) * ADVANCE * size), 0);
	}
}
