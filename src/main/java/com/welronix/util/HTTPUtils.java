/*
 * Builds form-encoded query strings, appends them to a base URL, and reads a URL's whole content
 * into a byte array. Each failure is logged and returned as null, except encoding errors, which
 * become a RuntimeException.
 */
package com.welronix.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** URL building and reading helpers. */
public class HTTPUtils {
	/**
	 * "k1=v1&k2=v2" with keys and values URL-encoded (UTF-8, form encoding: space becomes '+').
	 * Values are written with String.valueOf; a null value gives an empty one.
	 */
	public static String createURLQuery(Map<String, ?> params) {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				// An '&' goes only between pairs, never before the first one.
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				// A null value still writes its key and '=', as in "k=".
				if (e.getValue() != null) {
					query.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is not expected to
			// happen.
			throw new RuntimeException(e);
		}
		return query.toString();
	}

	/**
	 * baseURL with the query of params appended: directly after a trailing '?' or '&', after
	 * '&' when baseURL already has a query, else after '?'. Null (logged) when the result is not
	 * a valid URL.
	 */
	public static URL createURLByAppendingParameters(Map<String, ?> params, String baseURL) {
		String query = params == null ? "" : createURLQuery(params);
		String url = baseURL;
		if (query.length() > 0) {
			if (baseURL.endsWith("?") || baseURL.endsWith("&")) {
				url = baseURL + query;
			} else {
				url = baseURL + (baseURL.indexOf('?') >= 0 ? "&" : "?") + query;
			}
		}
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			Log.tagE("HTTPUtils", "Invalid URL %s", e, url);
			return null;
		}
	}

	/** The whole content at url (file:, http:...), or null when it cannot be read. */
	public static byte[] readContentsOfURL(URL url) {
		try {
			int[] count = new int[1];
			byte[] data = IOUtils.streamToByteArray(url.openStream(), count);
			// The array can be longer than the count of bytes read, so it is trimmed to exactly
			// that count.
			if (data.length != count[0]) {
				byte[] exact = new byte[count[0]];
				System.arraycopy(data, 0, exact, 0, count[0]);
				data = exact;
			}
			return data;
		} catch (IOException e) {
			Log.tagW("HTTPUtils", "Could not read %s: %s", url, e);
			return null;
		}
	}
}
