package com.elvivo.neomobile.utils;

import android.net.Uri;

public class URLUtils {
	/**
	 * The encoded path followed by "?" and the encoded query when there is one, e.g.
	 * "/case-detail?id=42&x=1".
	 */
	public static String getCompletePath(Uri uri) {
		String path = ObjectUtils.toString(uri.getEncodedPath(), "");
		String query = uri.getEncodedQuery();
		return query != null ? path + "?" + query : path;
	}
}
