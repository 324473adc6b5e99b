// Stand-in for the Facebook SDK's internal ImageRequest.
package com.facebook.internal;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

public class ImageRequest {
	public interface Callback {
		void onCompleted(ImageResponse response);
	}

	public static class Builder {
		private final URI uri;
		private Callback callback;

		public Builder(Context context, URI imageUri) { uri = imageUri; }
		/**
		 * The allow-cached-redirects flag and the caller tag are dropped in this stub, whereas the
		 * SDK's builder keeps both on the built request.
		 */
		public Builder setAllowCachedRedirects(boolean allow) { return this; }
		public Builder setCallerTag(Object tag) { return this; }
		public Builder setCallback(Callback imageCallback) { callback = imageCallback; return this; }
		public ImageRequest build() { return new ImageRequest(uri, callback); }
	}

	final URI uri;
	final Callback callback;

	private ImageRequest(URI uri, Callback callback) { this.uri = uri; this.callback = callback; }

	public static URI getProfilePictureUrl(String userId, int width, int height) throws URISyntaxException {
		return new URI("https", "graph.facebook.com", "/" + userId + "/picture", "width=" + width + "&height=" + height, null);
	}
}
