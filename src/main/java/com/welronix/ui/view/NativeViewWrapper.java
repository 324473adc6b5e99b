/*
 * Keeps an Android view lined up with a GL-drawn wrapper across frames. Each doRender works out
 * the wrapper's rectangle in GL view pixels, records it in the static shown list and marks the
 * wrapper as rendered, all under the list's lock. It posts the add, move or resize to the UI
 * thread. After a window has drawn, hideViewsNotRenderedInWindow drops the wrappers of that window
 * that were not marked and clears every mark. So doRender must run for each visible wrapper before
 * that sweep in every frame, or its Android view is removed.
 */
package com.welronix.ui.view;

import android.view.ViewGroup;

import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.Window;
import com.welronix.util.Point;

import java.util.ArrayList;

/**
 * Shows an Android view (an ad banner) over the GL view, on the wrapper's rectangle: while the
 * wrapper is drawn, the Android view is placed in the GL view's parent at the wrapper's screen
 * position and size; once a frame of its window goes by without the wrapper being drawn (removed,
 * hidden, transparent), the Android view is taken out again. The Android side is changed on the UI
 * thread.
 */
public class NativeViewWrapper extends View {
	/** Wrappers whose Android view is placed. */
	private static final ArrayList<NativeViewWrapper> shown = new ArrayList<NativeViewWrapper>();

	private final android.view.View nativeView;
	/**
	 * Null exactly when this wrapper is not in the shown list; set on first render and cleared by
	 * the sweep.
	 */
	private Window shownInWindow;
	/**
	 * Per-frame mark: set by doRender, read and then cleared by hideViewsNotRenderedInWindow, both
	 * under the shown lock.
	 */
	private boolean rendered;
	private int shownX, shownY, shownWidth, shownHeight;
	/**
	 * Scratch point reused for both corner conversions; only touched on the render thread.
	 */
	private final Point corner = new Point();

	public NativeViewWrapper(android.view.View nativeView) {
		this.nativeView = nativeView;
	}

	public android.view.View getNativeView() {
		return nativeView;
	}

	@Override
	protected void doRender() {
		super.doRender();
		Window window = getWindow();
		if (window == null) {
			return;
		}
		// window coordinates minus the touch offset are GL view pixels
		convertPoint(corner.set(0, 0), this, window, corner);
		float x0 = corner.x - Director.touchOffsetX(), y0 = corner.y - Director.touchOffsetY();
		convertPoint(corner.set(getWidth(), getHeight()), this, window, corner);
		float x1 = corner.x - Director.touchOffsetX(), y1 = corner.y - Director.touchOffsetY();
		// Min and abs make the rectangle right even when the conversion flips an axis. Corners
		// (100, 40) and (20, 90) give x 20, y 40, width 80, height 50.
		final int x = Math.round(Math.min(x0, x1)), y = Math.round(Math.min(y0, y1));
		final int width = Math.round(Math.abs(x1 - x0)), height = Math.round(Math.abs(y1 - y0));
		synchronized (shown) {
			rendered = true;
			// An unchanged placement posts nothing, but rendered is still set above so the sweep
			// keeps the view.
			if (shownInWindow == window && x == shownX && y == shownY && width == shownWidth && height == shownHeight) {
				return;
			}
			// Adds the wrapper only on its first placement, so the list never holds it twice.
			if (shownInWindow == null) {
				shown.add(this);
			}
			shownInWindow = window;
			shownX = x;
			shownY = y;
			shownWidth = width;
			shownHeight = height;
		}
		Director.runOnUiThread(new Runnable() {
			public void run() {
				android.view.View glView = Director.getView();
				ViewGroup parent = (ViewGroup) glView.getParent();
				// The Android view is moved into the GL view's parent when it sits elsewhere;
				// otherwise only its size changes.
				if (nativeView.getParent() != parent) {
					if (nativeView.getParent() != null) {
						((ViewGroup) nativeView.getParent()).removeView(nativeView);
					}
					parent.addView(nativeView, new ViewGroup.LayoutParams(width, height));
				} else {
					ViewGroup.LayoutParams params = nativeView.getLayoutParams();
					params.width = width;
					params.height = height;
					nativeView.setLayoutParams(params);
				}
				// The view's x and y are relative to the parent, so the GL view's own offset
				// inside that parent is added.
				nativeView.setX(glView.getLeft() + x);
				nativeView.setY(glView.getTop() + y);
				// Keeps the Android view drawn above the GL view and its siblings.
				nativeView.bringToFront();
			}
		}, false);
	}

	/**
	 * Called after the window has been drawn: takes out the Android views of the wrappers shown in
	 * that window that were not drawn this time.
	 */
	public static void hideViewsNotRenderedInWindow(Window window) {
		synchronized (shown) {
			// Walks backwards so remove(i) never shifts an entry that has not been visited yet.
			for (int i = shown.size() - 1; i >= 0; i--) {
				final NativeViewWrapper wrapper = shown.get(i);
				if (wrapper.shownInWindow != window) {
					continue;
				}
				if (!wrapper.rendered) {
					shown.remove(i);
					wrapper.shownInWindow = null;
					Director.runOnUiThread(new Runnable() {
						public void run() {
							ViewGroup parent = (ViewGroup) wrapper.nativeView.getParent();
							if (parent != null) {
								parent.removeView(wrapper.nativeView);
							}
						}
					}, false);
				}
				// Cleared for kept wrappers too, so each one must be drawn again in the next frame
				// to survive the next sweep.
				wrapper.rendered = false;
			}
		}
	}
}
