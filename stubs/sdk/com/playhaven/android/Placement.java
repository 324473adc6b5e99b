// Stand-in for PlayHaven's Placement: content preloads at once.
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Placement {
	private PlacementListener listener;
	private boolean loaded;

	/**
	 * The name is ignored here; PlayHaven uses it to choose the content requested.
	 */
	public Placement(String name) { }

	public void setListener(PlacementListener placementListener) { listener = placementListener; }
	public boolean isLoaded() { return loaded; }

	public void preload(Context context) {
		new Handler(Looper.getMainLooper()).post(() -> {
			loaded = true;
			listener.contentLoaded(this);
		});
	}
}
