/*
 * Draws a ScrollView's scroll indicator as its own filled background. The ScrollView reports
 * scroll positions and size changes, and layoutBar recomputes the bar's position and length each
 * time. Visibility is handled with actions: starting a scroll removes any pending fade and shows
 * the bar, and ending one queues a wait followed by a fade to zero. Thickness and colour come
 * either from layout properties or from a saved state, and setUp applies them in both cases.
 */
package com.welronix.ui.control;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.action.FadeAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.util.Dictionary;
import com.welronix.util.RGBAColor;

/**
 * The default scroll bar: a thin filled bar along the right (vertical) or bottom (horizontal) edge of the ScrollView,
 * as long as the visible part is of the content, shortened while the content is pulled past an edge. It shows while
 * scrolling and fades out half a second after.
 * <p>
 * A style group (ScrollBarFactory.createScrollBar(String, boolean)) names a layout properties path; the bar reads
 * {@code <styleGroup>.ScrollBar.thickness} (real, pixels; default 1/100 of the nominal screen width) and
 * {@code <styleGroup>.ScrollBar.color} (colour; default black at half opacity).
 */
public class BasicScrollBar extends ScrollBar {
	/**
	 * Handed to ScrollView to create bars of this kind, with or without a style group.
	 */
	public static final ScrollView.ScrollBarFactory FACTORY = new ScrollView.ScrollBarFactory() {
		@Override
		public ScrollBar createScrollBar(boolean horizontal) {
			return new BasicScrollBar(null, horizontal);
		}

		@Override
		public ScrollBar createScrollBar(String styleGroup, boolean horizontal) {
			return new BasicScrollBar(styleGroup, horizontal);
		}
	};

	private static final float FADE_DELAY = 0.5f;
	private static final float FADE_DURATION = 0.3f;

	private float thickness;
	private RGBAColor color;
	private float position;

	public BasicScrollBar(String styleGroup, boolean horizontal) {
		super(horizontal);
		Dictionary style = styleGroup == null ? null
				: Layout.getDefaultProperties().getChildDictionary(styleGroup + ".ScrollBar", false);
		// The default is never thinner than 2 pixels.
		float defaultThickness = Math.max(2, Director.nominalScreenSize.width / 100);
		thickness = style == null ? defaultThickness : style.getFloat("thickness", defaultThickness);
		color = style == null ? new RGBAColor(0, 0, 0, 0.5f) : style.getColor("color", 0, 0, 0, 0.5f);
		setUp();
	}

	/**
	 * The fields are filled by initWithStateLoader, which reads back the keys that saveState
	 * writes.
	 */
	protected BasicScrollBar(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		thickness = loader.getFloat("barThickness");
		color = new RGBAColor(loader.getFloat("barRed"), loader.getFloat("barGreen"), loader.getFloat("barBlue"),
				loader.getFloat("barAlpha"));
		setUp();
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putFloat("barThickness", thickness);
		saver.putFloat("barRed", color.r);
		saver.putFloat("barGreen", color.g);
		saver.putFloat("barBlue", color.b);
		saver.putFloat("barAlpha", color.a);
	}

	private void setUp() {
		setBackgroundColor(color);
		setInteractionEnabled(false);
		// The bar stays invisible until the first scroll interaction or flash.
		setOpacity(0);
	}

	@Override
	public void beginScrollInteraction() {
		// Cancels a pending fade, so the bar stays fully visible while scrolling continues.
		removeAllActions();
		setOpacity(1);
	}

	@Override
	public void endScrollInteraction() {
		removeAllActions();
		addAction(new SequenceAction(new WaitAction(FADE_DELAY), new FadeAction(this, FADE_DURATION, 0)));
	}

	@Override
	public void flash() {
		setOpacity(1);
		// Setting opacity to 1 first shows the bar at once, then the usual delayed fade is
		// scheduled.
		endScrollInteraction();
	}

	@Override
	public void scroll(float position) {
		this.position = position;
		layoutBar();
	}

	@Override
	public void scrollSizeChanged() {
		layoutBar();
	}

	private void layoutBar() {
		ScrollView scrollView = getScrollView();
		// Without a ScrollView there is nothing to measure, so the bar keeps its current frame.
		if (scrollView == null) {
			return;
		}
		boolean horizontal = isHorizontal();
		float viewLength = horizontal ? scrollView.getWidth() : scrollView.getHeight();
		float contentLength = horizontal ? scrollView.getContentView().getWidth() : scrollView.getContentView().getHeight();
		// position is scaled by the page size to give a pixel offset into the content.
		float offset = position * (horizontal ? scrollView.getPageWidth() : scrollView.getPageHeight());
		float extra = Math.max(0, contentLength - viewLength);
		float margin = thickness * 0.5f;
		float track = viewLength - 2 * margin;
		// Example: view 400, content 1000, thickness 4 give margin 2, track 396 and length 396 ×
		// 400 / 1000 = 158.4; content no longer than the view gives the whole track.
		float length = extra > 0 ? track * viewLength / contentLength : track;
		// Pulled past an edge: the bar shrinks by the overshoot.
		float overshoot = offset < 0 ? -offset : Math.max(0, offset - extra);
		// The bar is never shorter than it is thick; for example, an overshoot of 200 on a length
		// of 158.4 leaves 4.
		length = Math.max(thickness, length - overshoot);
		// Continuing the example: extra 600 and offset 300 place the bar (396 − 158.4) × 0.5 =
		// 118.8 along the track; the ratio is clamped to 0 to 1, so overshoot only shortens the
		// bar.
		float along = extra > 0 ? (track - length) * Math.min(1, Math.max(0, offset / extra)) : 0;
		if (horizontal) {
			setPositionAndSize(margin + along, scrollView.getHeight() - thickness - margin, length, thickness);
		} else {
			setPositionAndSize(scrollView.getWidth() - thickness - margin, margin + along, thickness, length);
		}
	}
}
