/*
 * Sizes labels on a started host whose text measurement uses fixed character widths. It checks
 * that sizeToFit gives the widest line's width, rounded up, and one line height per line. It also
 * checks that a wrapping label keeps its set width and grows by one line height for each wrapped
 * line.
 */
package com.welronix.ui.view;

import static org.junit.Assert.*;

import com.welronix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host measures text without a real font (ShadowHostPaint): at the layout's "Label" size, 24 pixels, every
 * character is 14.4 pixels wide and a line 28.08 pixels high.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelTest {
	/**
	 * The height of one line. Expected heights are multiples of it, compared with a 0.01
	 * tolerance.
	 */
	private static final float LINE = 28.08f;

	private static Label sizedLabel(String text) {
		Label label = new Label();
		label.setText(text);
		label.sizeToFit();
		return label;
	}

	@Test
	public void labelIsSizedToItsWidestLineAndItsLines() throws Exception {
		Host.start();
		// Twelve characters, 172.8 pixels, rounded up; one line.
		Label label = sizedLabel("Wordsplosion");
		// 12 x 14.4 = 172.8, rounded up to 173.
		assertEquals(173, label.getWidth(), 0);
		assertEquals(LINE, label.getHeight(), 0.01);

		// Lines break at '\n': the widest line by two line heights.
		Label twoLines = sizedLabel("Words\nWordsplosion");
		// "Words" is 5 x 14.4 = 72 pixels, so the twelve-character line sets the width.
		assertEquals(173, twoLines.getWidth(), 0);
		assertEquals(2 * LINE, twoLines.getHeight(), 0.01);

		// A wrapping label keeps its width and breaks at the space before the word that doesn't fit: seven characters
		// fit in 110 pixels, so "Go", "Words", "Go" (broken at the seventh character, "Go Word", "s Go").
		Label wrapped = new Label();
		wrapped.setWraps(true);
		// 7 x 14.4 = 100.8 fits in 110, while 8 x 14.4 = 115.2 does not. The height of 0 is
		// replaced by sizeToFit.
		wrapped.setSize(110, 0);
		wrapped.setText("Go Words Go");
		wrapped.sizeToFit();
		assertEquals(110, wrapped.getWidth(), 0);
		// 3 x 28.08 = 84.24 pixels.
		assertEquals(3 * LINE, wrapped.getHeight(), 0.01);
	}
}
