// Stand-in for the Facebook SDK's internal ImageResponse.
package com.facebook.internal;

import android.graphics.Bitmap;

public class ImageResponse {
	private final Bitmap bitmap;

	ImageResponse(Bitmap bitmap) { this.bitmap = bitmap; }
	public Bitmap getBitmap() { return bitmap; }
	/**
	 * Always null in this stub; the real response carries any error from loading the image.
	 */
	public Exception getError() { return null; }
	public boolean isCachedRedirect() { return false; }
}
