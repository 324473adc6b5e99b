/*
 * Turns one tracked touch into drags and flings, and setTargetPage calls into instant or animated
 * moves, keeping a fractional position per axis in pages. touchEvent and moveTo change the
 * position while the finger is down, fling picks whole target pages on release, and update(dt)
 * must then be called repeatedly while needsUpdates returns true to ease toward them. Every change
 * reaches all Scrollables through tellLocation, and the scrolling flag keeps willStartScrolling
 * and didFinishScrolling strictly paired, so each Scrollable sees one start before one finish.
 */
package com.welronix.ui.control;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TouchEvent.TouchPhase;
import com.welronix.util.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag, fling and paging physics for Scrollables.
 * <p>
 * Positions are in pages: page p starts p page widths (heights) into the content, and the position runs from 0 to
 * pageCount - 1. With a page size of 1 pixel (the default) the position is simply the offset in pixels and scrolling
 * is free; with the page size of the view it pages.
 * <p>
 * A touch that moves farther than a small threshold on an allowed axis becomes a drag (or at once on DOWN when
 * scrolling is not delayed, or when the content is still moving): the content follows the finger, at half speed
 * past the edges. On release it flings: it glides on with the finger's speed and slows down exponentially to the page
 * its momentum reaches (clamped to the ends), so content pulled past an edge springs back. The Scrollables get
 * willStartScrolling when a drag or an animated move starts, setScrollLocation on every move and didFinishScrolling
 * when the content has come to rest.
 */
public class ScrollController implements PLSavable {
	/**
	 * Something moved by a ScrollController.
	 */
	public interface Scrollable {
		/**
		 * Sent once when scrolling begins, always before the matching didFinishScrolling.
		 */
		public void willStartScrolling();

		/** The scroll position, in pages. */
		public void setScrollLocation(float posX, float posY);

		public void didFinishScrolling();
	}

	/** Time constant of the glide after a fling and of animated moves, in seconds. */
	private static final float GLIDE_TIME = 0.325f;
	/** Distance, in dp, a touch must move to become a drag. */
	private static final float DRAG_THRESHOLD_DP = 8;

	/**
	 * Every Scrollable gets the same position, in the order they were added.
	 */
	private List<Scrollable> scrollables = new ArrayList<Scrollable>();
	/**
	 * Also divisors in moveTo, fling and update, so neither may be 0.
	 */
	private int pageWidth = 1, pageHeight = 1;
	/**
	 * A count of 0 or 1 leaves a single resting page 0, since clamp gives max(0, min(p, -1)) = 0.
	 */
	private int pageCountX, pageCountY;
	/**
	 * Fractional; during a drag it can go below 0 or above pageCount - 1 (the half-speed
	 * overscroll).
	 */
	private float currentPageX, currentPageY;
	/**
	 * Whole pages; setTargetPage and fling always store clamped values.
	 */
	private int targetPageX, targetPageY;
	private boolean allowsHorizontalScrolling, allowsVerticalScrolling;
	private boolean delaysScrolling;

	/**
	 * True between a willStartScrolling and its didFinishScrolling; startScrolling and
	 * finishScrolling test it so neither is sent twice.
	 */
	private boolean scrolling;
	/**
	 * True while update still has to move toward the target; this is what needsUpdates reports.
	 */
	private boolean animating;
	/**
	 * Only the first touch that goes DOWN while none is tracked; other touches are ignored until
	 * it ends.
	 */
	private Touch trackedTouch;
	private boolean dragging;
	/**
	 * touchStart measures the drag threshold, lastTouch the per-move delta and speed.
	 */
	private Point touchStart = new Point(), lastTouch = new Point();
	private long lastTouchTime;
	/** Finger speed, in pixels per second. */
	private float velocityX, velocityY;
	/** Duration of the move the speed was last measured over, in seconds. */
	private float lastMoveDt;

	public ScrollController() {
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		// Copied into a new ArrayList so addScrollable can still add to it.
		scrollables = new ArrayList<Scrollable>(loader.<Scrollable> getRequiredList("scrollables"));
		pageWidth = loader.getInt("pageWidth");
		pageHeight = loader.getInt("pageHeight");
		pageCountX = loader.getInt("pageCountX");
		pageCountY = loader.getInt("pageCountY");
		// The content is restored resting on its saved target page; touch, speed and animation
		// state are not saved.
		currentPageX = targetPageX = loader.getInt("targetPageX");
		currentPageY = targetPageY = loader.getInt("targetPageY");
		allowsHorizontalScrolling = loader.getBoolean("allowsHorizontalScrolling");
		allowsVerticalScrolling = loader.getBoolean("allowsVerticalScrolling");
		delaysScrolling = loader.getBoolean("delaysScrolling");
	}

	@Override
	public void saveState(PLStateSaver saver) throws StateSaverException {
		saver.putEncodedList("scrollables", scrollables);
		saver.putInt("pageWidth", pageWidth);
		saver.putInt("pageHeight", pageHeight);
		saver.putInt("pageCountX", pageCountX);
		saver.putInt("pageCountY", pageCountY);
		saver.putInt("targetPageX", targetPageX);
		saver.putInt("targetPageY", targetPageY);
		saver.putBoolean("allowsHorizontalScrolling", allowsHorizontalScrolling);
		saver.putBoolean("allowsVerticalScrolling", allowsVerticalScrolling);
		saver.putBoolean("delaysScrolling", delaysScrolling);
	}

	public void addScrollable(Scrollable scrollable) {
		scrollables.add(scrollable);
	}

	public boolean allowsHorizontalScrolling() {
		return allowsHorizontalScrolling;
	}

	public void setAllowsHorizontalScrolling(boolean allows) {
		allowsHorizontalScrolling = allows;
	}

	public boolean allowsVerticalScrolling() {
		return allowsVerticalScrolling;
	}

	public void setAllowsVerticalScrolling(boolean allows) {
		allowsVerticalScrolling = allows;
	}

	/**
	 * When true (ScrollView's choice) a touch only scrolls once it has moved a little, so taps reach the content;
	 * when false every touch scrolls at once.
	 */
	public void setDelaysScrolling(boolean delays) {
		delaysScrolling = delays;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	public int getPageCountX() {
		return pageCountX;
	}

	public void setPageCountX(int count) {
		pageCountX = count;
	}

	public int getPageCountY() {
		return pageCountY;
	}

	public void setPageCountY(int count) {
		pageCountY = count;
	}

	/** The scroll position, in pages (fractional while moving). */
	public float getCurrentPageX() {
		return currentPageX;
	}

	public float getCurrentPageY() {
		return currentPageY;
	}

	/** Sets the position without telling the Scrollables (the caller places the content itself). */
	public void setCurrentPageX(int page) {
		currentPageX = page;
	}

	public void setCurrentPageY(int page) {
		currentPageY = page;
	}

	/** The page nearest the current position. */
	public int getCurrentPageIndexX() {
		// Round, then clamp: -0.3 while overscrolled gives 0, 2.6 gives 3.
		return clamp(Math.round(currentPageX), pageCountX);
	}

	public int getCurrentPageIndexY() {
		return clamp(Math.round(currentPageY), pageCountY);
	}

	/** The page the content is moving to, or rests on. */
	public int getTargetPageX() {
		return targetPageX;
	}

	public int getTargetPageY() {
		return targetPageY;
	}

	/**
	 * Moves to a page (clamped to the pages there are): gliding there when animate is true, else at once.
	 */
	public void setTargetPageX(int page, boolean animate) {
		// Both axes then move to their targets, not only this one.
		targetPageX = clamp(page, pageCountX);
		moveToTarget(animate);
	}

	public void setTargetPageY(int page, boolean animate) {
		targetPageY = clamp(page, pageCountY);
		moveToTarget(animate);
	}

	private static int clamp(int page, int count) {
		return Math.max(0, Math.min(page, count - 1));
	}

	private void moveToTarget(boolean animate) {
		if (animate) {
			// Already on target: no move and no willStartScrolling.
			if (currentPageX != targetPageX || currentPageY != targetPageY) {
				startScrolling();
				animating = true;
			}
		} else {
			// Any running glide is dropped and any scrolling in progress, even a drag, is reported
			// finished after the Scrollables see the new place.
			animating = false;
			currentPageX = targetPageX;
			currentPageY = targetPageY;
			tellLocation();
			finishScrolling();
		}
	}

	/** Stops following the finger; the content settles on a page as after a release without speed. */
	public void abortDrag() {
		// A touch still under the drag threshold is simply forgotten; only a real drag needs to
		// settle.
		if (trackedTouch != null) {
			trackedTouch = null;
			if (dragging) {
				dragging = false;
				// With zero speed fling picks the page nearest the position.
				velocityX = velocityY = 0;
				fling();
			}
		}
	}

	public boolean needsUpdates() {
		return animating;
	}

	/**
	 * Handles the touches of a TouchEvent.
	 * 
	 * @return true if the touches are (now) a scroll gesture, false while they may still be a tap on the content
	 */
	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		for (Touch touch : touches) {
			TouchPhase phase = touch.getPhase();
			if (trackedTouch == null) {
				// Only a DOWN can start tracking, so a MOVE or UP of an untracked touch is
				// skipped.
				if (phase != TouchPhase.DOWN) {
					continue;
				}
				trackedTouch = touch;
				touchStart.set(touch.getPosition().x, touch.getPosition().y);
				lastTouch.set(touchStart.x, touchStart.y);
				lastTouchTime = event.getTimestamp();
				// Speed is measured afresh for each touch.
				velocityX = velocityY = 0;
				lastMoveDt = 0;
				// Touching moving content stops it, and the touch scrolls rather than taps.
				if (animating || !delaysScrolling) {
					animating = false;
					startDrag();
				}
			} else if (touch == trackedTouch) {
				if (phase == TouchPhase.MOVE) {
					moveTo(touch.getPosition(), event.getTimestamp());
				} else if (phase == TouchPhase.UP || phase == TouchPhase.CANCEL) {
					boolean wasDragging = dragging;
					// A released drag takes the final position and speed before flinging; a CANCEL
					// keeps the last position.
					if (dragging && phase == TouchPhase.UP) {
						moveTo(touch.getPosition(), event.getTimestamp());
					}
					trackedTouch = null;
					dragging = false;
					if (wasDragging) {
						if (phase == TouchPhase.CANCEL) {
							// A cancelled drag settles on the nearest page without momentum.
							velocityX = velocityY = 0;
						}
						fling();
						// Reports true for the release too, though dragging is already false, so
						// the end of a scroll is claimed as well.
						return true;
					}
				}
			}
		}
		// Stays false while a delayed touch is under the threshold, leaving it free to be a tap on
		// the content.
		return dragging;
	}

	private void startDrag() {
		dragging = true;
		startScrolling();
	}

	private void moveTo(Point position, long timestamp) {
		// lastTouch stays at touchStart until the drag starts, so the first drag move carries the
		// whole distance since DOWN and the content catches up with the finger.
		float dx = position.x - lastTouch.x;
		float dy = position.y - lastTouch.y;
		if (!dragging) {
			// dp to pixels: at density 2 the threshold is 16 pixels.
			float threshold = DRAG_THRESHOLD_DP
					* ConcreteApplication.getConcreteApplication().getResources().getDisplayMetrics().density;
			// A disallowed axis counts as no movement, so vertical motion never starts a drag in a
			// horizontal-only controller.
			float movedX = allowsHorizontalScrolling ? Math.abs(position.x - touchStart.x) : 0;
			float movedY = allowsVerticalScrolling ? Math.abs(position.y - touchStart.y) : 0;
			if (movedX <= threshold && movedY <= threshold) {
				return;
			}
			startDrag();
		}
		// Timestamps are milliseconds; the speed is smoothed over the last moves.
		float dt = Math.max(1, timestamp - lastTouchTime) / 1000f;
		// Time-weighted mean of the last two moves: 1000 px/s over 0.016 s, then 20 px in 0.016 s,
		// gives (16 + 20) / 0.032 = 1125 px/s; on the first move lastMoveDt is 0, so the speed is
		// just dx / dt.
		velocityX = (velocityX * lastMoveDt + dx) / (lastMoveDt + dt);
		velocityY = (velocityY * lastMoveDt + dy) / (lastMoveDt + dt);
		lastMoveDt = dt;
		lastTouch.set(position.x, position.y);
		lastTouchTime = timestamp;
		if (allowsHorizontalScrolling) {
			// The content moves against the finger (dx of -10 raises the position), and dividing
			// by the page size turns pixels into pages.
			currentPageX = dragTo(currentPageX, -dx / pageWidth, pageCountX);
		}
		if (allowsVerticalScrolling) {
			currentPageY = dragTo(currentPageY, -dy / pageHeight, pageCountY);
		}
		tellLocation();
	}

	/** Adds delta to the position; past either end it moves at half speed. */
	private static float dragTo(float position, float delta, int pageCount) {
		// Never below 0, so content with no pages has the range 0 to 0.
		float max = Math.max(0, pageCount - 1);
		// With max 4, position 3.9 and delta 0.4 the sum 4.3 is past the end, so only 0.2 is
		// applied, giving 4.1.
		if (position + delta < 0 || position + delta > max) {
			delta *= 0.5f;
		}
		return position + delta;
	}

	/** Picks the target pages from the position and the finger's speed and glides there. */
	private void fling() {
		if (allowsHorizontalScrolling) {
			// The finger's speed is negated like the drag delta and turned into pages per second.
			targetPageX = flingTarget(currentPageX, -velocityX / pageWidth, pageCountX);
		}
		if (allowsVerticalScrolling) {
			targetPageY = flingTarget(currentPageY, -velocityY / pageHeight, pageCountY);
		}
		// Nothing to glide to: scrolling ends at once, without an update call.
		animating = currentPageX != targetPageX || currentPageY != targetPageY;
		if (!animating) {
			finishScrolling();
		}
	}

	private static int flingTarget(float position, float pagesPerSecond, int pageCount) {
		// Where the glide would carry the content in one time constant: position 2.3 at 1 page per
		// second projects to 2.625, page 3.
		float projected = position + pagesPerSecond * GLIDE_TIME;
		int page = Math.round(projected);
		// Paging: a quick flick moves at least to the next page in its direction.
		if (page == Math.round(position) && Math.abs(pagesPerSecond) > 1) {
			page = pagesPerSecond > 0 ? (int) Math.floor(position) + 1 : (int) Math.ceil(position) - 1;
		}
		// Clamping makes content pulled past an edge spring back to the first or last page.
		return clamp(page, pageCount);
	}

	/**
	 * Advances a fling or an animated move.
	 */
	public void update(float dt) {
		// Safe to call every frame; without a glide it does nothing and notifies no one.
		if (!animating) {
			return;
		}
		// Exponential approach: the speed falls off with the remaining distance.
		float step = 1 - (float) Math.exp(-dt / GLIDE_TIME);
		currentPageX += (targetPageX - currentPageX) * step;
		currentPageY += (targetPageY - currentPageY) * step;
		// At rest once less than half a pixel away.
		if (Math.abs(targetPageX - currentPageX) * pageWidth < 0.5f && Math.abs(targetPageY - currentPageY) * pageHeight < 0.5f) {
			currentPageX = targetPageX;
			currentPageY = targetPageY;
			animating = false;
		}
		// The final position is sent before didFinishScrolling, so Scrollables see the resting
		// place first.
		tellLocation();
		if (!animating) {
			finishScrolling();
		}
	}

	private void tellLocation() {
		for (Scrollable scrollable : scrollables) {
			scrollable.setScrollLocation(currentPageX, currentPageY);
		}
	}

	private void startScrolling() {
		// Repeated starts (a drag, then an animated move) send willStartScrolling only once.
		if (!scrolling) {
			scrolling = true;
			for (Scrollable scrollable : scrollables) {
				scrollable.willStartScrolling();
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (Scrollable scrollable : scrollables) {
				scrollable.didFinishScrolling();
			}
		}
	}
}
