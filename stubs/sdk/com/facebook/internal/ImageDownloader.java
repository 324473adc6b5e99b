// Stand-in for the Facebook SDK's internal ImageDownloader: answers a profile picture request with a plain
// picture of the asked size, on the main thread, without going to the network.
package com.facebook.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class ImageDownloader {
	public static void downloadAsync(ImageRequest request) {
		Uri uri = Uri.parse(request.uri.toString());
		// The URI must carry width and height query values, or parsing throws; the real downloader
		// fetches any image URI.
		Bitmap picture = Bitmap.createBitmap(Integer.parseInt(uri.getQueryParameter("width")),
				Integer.parseInt(uri.getQueryParameter("height")), Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3b5998);
		new Handler(Looper.getMainLooper()).post(() -> request.callback.onCompleted(new ImageResponse(picture)));
	}
}
