/*
 * Fetches a Facebook profile picture at a given width and height and reports the result through
 * the default NotificationCenter, with this fetcher as sender. load builds an ImageRequest whose
 * callback feeds processResponse, then hands the download to Director.runOnUiThread.
 * processResponse posts LOADED_NOTIFICATION with the bitmap and an expect-more flag, or
 * FAILED_NOTIFICATION when nothing arrived. The allowCachedResponse field is shared by both
 * methods: after a cached redirect it is cleared and load runs once more.
 */
package com.facebook.widget;

import android.graphics.Bitmap;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;

import java.net.URISyntaxException;

public class ProfilePictureFetcher {
	public static final String LOADING_MORE_KEY = "expectmore";
	public static final String LOADED_BITMAP_KEY = "bitmap";

	public static final String LOADED_NOTIFICATION = "CSProfilePictureFetcherLoaded";
	public static final String FAILED_NOTIFICATION = "CSProfilePictureFetcherFailed";

	private String profileID;
	private int queryWidth;
	private int queryHeight;
	/**
	 * Starts true, so the first load may follow a cached redirect; once processResponse sets it
	 * false, later responses never report expectMore.
	 */
	private boolean allowCachedResponse = true;

	public ProfilePictureFetcher(String profileID, int queryWidth, int queryHeight) {
		this.profileID = profileID;
		this.queryWidth = queryWidth;
		this.queryHeight = queryHeight;
	}

	public void setAllowCachedResponse(boolean allowCachedResponse) {
		this.allowCachedResponse = allowCachedResponse;
	}

	public boolean getAllowCachedResponse() {
		return allowCachedResponse;
	}

	public void load() {
		try {
			ImageRequest request = new ImageRequest.Builder(ConcreteApplication.getConcreteApplication(), ImageRequest.getProfilePictureUrl(profileID, queryWidth, queryHeight))
					.setAllowCachedRedirects(allowCachedResponse)
					.setCallerTag(this)
					.setCallback(new ImageRequest.Callback() {
						@Override
						public void onCompleted(ImageResponse response) {
							processResponse(response);
						}
					})
					.build();

			final Runnable downloadImage = new Runnable() {
				@Override
				public void run() {
					ImageDownloader.downloadAsync(request);
				}
			};

			Director.runOnUiThread(downloadImage, false);
		} catch (URISyntaxException exception) {
			// Only a malformed profile picture URL reaches here, so no download starts and no
			// callback will follow.
			NotificationCenter.getDefaultCenter().postNotification(FAILED_NOTIFICATION, this);
			Log.e("Error requesting Facebook profile image", exception);
		}
	}

	private void processResponse(ImageResponse response) {
		Bitmap bitmap = response.getBitmap();

		Exception exception = response.getError();
		if (exception != null) {
			Log.e("Error loading Facebook profile image", exception);
		}

		// A cached redirect was used; another load without the cache follows.
		boolean expectMore = response.isCachedRedirect() && allowCachedResponse;
		if (bitmap != null) {
			NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, this,
										Dictionary.dictionaryWithObjectsAndKeys(
												bitmap, LOADED_BITMAP_KEY,
												expectMore, LOADING_MORE_KEY));
		}
		// Example: first response is a cached redirect with a bitmap, so LOADED is posted with
		// expectmore true; the reload then posts LOADED with expectmore false, or FAILED. If
		// expectMore holds but the bitmap is null, FAILED is not posted here and the reload alone
		// decides the outcome.
		if (expectMore) {
			setAllowCachedResponse(false);
			load();
		} else if (bitmap == null) {
			NotificationCenter.getDefaultCenter().postNotification(FAILED_NOTIFICATION, this);
		}
	}

}
