/*
 * Defines the base for scroll indicators that a ScrollView drives. A subclass reacts to the start
 * and end of scrolling, to position updates and to size changes, and can flash itself. Attaching a
 * ScrollView through setScrollView at once calls scrollSizeChanged, so the bar measures against
 * its new owner. The axis is fixed at construction or read back from saved state.
 */
package com.welronix.ui.control;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.View;

/**
 * A scroll position indicator owned by a ScrollView (a subview of it). The ScrollView tells it when scrolling starts
 * and ends, the new position and a change of the content size.
 */
public abstract class ScrollBar extends View {
	/**
	 * Set by the boolean constructor, or by initWithStateLoader when built from a PLStateLoader;
	 * the loader constructor itself leaves it false.
	 */
	private boolean horizontal;
	private ScrollView scrollView;

	protected ScrollBar(boolean horizontal) {
		this.horizontal = horizontal;
	}

	protected ScrollBar(PLStateLoader loader) {
		super(loader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		horizontal = loader.getBoolean("horizontal");
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		super.saveState(saver);
		saver.putBoolean("horizontal", horizontal);
	}

	public boolean isHorizontal() {
		return horizontal;
	}

	/**
	 * Passing null detaches the bar without any callback; a non-null view triggers
	 * scrollSizeChanged so the subclass sizes itself for that view's content before the first
	 * scroll call.
	 */
	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
		if (scrollView != null) {
			scrollSizeChanged();
		}
	}

	protected ScrollView getScrollView() {
		return scrollView;
	}

	/** The user started scrolling. */
	public abstract void beginScrollInteraction();

	/** Scrolling (including the settling after the finger left) has ended. */
	public abstract void endScrollInteraction();

	/** Shows the bar briefly. */
	public abstract void flash();

	/** The content moved; position is the scroll position in pages along this bar's axis. */
	public abstract void scroll(float position);

	/** The ScrollView's size, its content's size or its paging changed. */
	public abstract void scrollSizeChanged();
}
