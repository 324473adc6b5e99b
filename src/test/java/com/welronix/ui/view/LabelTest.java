package com.welronix.ui.view;

import static org.junit.Assert.*;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.welronix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in the project's graphics mode (Robolectric's LEGACY text metrics: one pixel per character,
 * no line height; NATIVE gives the font's real metrics but has no Linux Arm build), so it compares
 * with what Paint measures for the same typeface rather than with fixed numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelTest {
	private static Label sizedLabel(String text) {
		Label label = new Label();
		label.setText(text);
		label.sizeToFit();
		return label;
	}

	@Test
	public void labelIsMeasuredInItsLayoutFontAsPaintMeasuresIt() throws Exception {
		Host host = Host.start();
		// The layout's "Label" style: DejaVuSans-Bold at 24 pixels.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.createFromAsset(host.activity.getAssets(), "fonts/DejaVuSans-Bold.ttf"));
		paint.setTextSize(24);

		Label label = sizedLabel("Wordsplosion");
		assertEquals(Math.ceil(paint.measureText("Wordsplosion")), label.getWidth(), 0.01);
		assertEquals(paint.getFontSpacing(), label.getHeight(), 0.01);
		assertTrue(label.getWidth() > 0);
		assertTrue(sizedLabel("Wordsplosion Wordsplosion").getWidth() > label.getWidth());

		// Lines break at '\n': the widest line by two line heights.
		Label twoLines = sizedLabel("Words\nWordsplosion");
		assertEquals(label.getWidth(), twoLines.getWidth(), 0.01);
		assertEquals(2 * paint.getFontSpacing(), twoLines.getHeight(), 0.01);

		// A wrapping label keeps its width and breaks at the space that fits.
		Label wrapped = new Label();
		wrapped.setWraps(true);
		wrapped.setSize(label.getWidth() + 2, 0);
		wrapped.setText("Wordsplosion Words");
		wrapped.sizeToFit();
		assertEquals(label.getWidth() + 2, wrapped.getWidth(), 0.01);
		assertEquals(2 * paint.getFontSpacing(), wrapped.getHeight(), 0.01);
	}
}
