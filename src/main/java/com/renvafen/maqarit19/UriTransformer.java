/*
 * Maps links the website screen passes on to another app. toWebUri rewrites market and vnd.youtube
 * links as web pages.
 */
package com.renvafen.maqarit19;

import android.net.Uri;

/**
 * Gives the URI to launch for a link the website screen hands to another app.
 */
final class UriTransformer
{
	/** The link itself is what the app opens; the number the screen passes is not read. */
	static Uri transform(Uri uri, int code)
	{
		return uri;
	}

	/** The web page of a market or YouTube link; a web link stays as it is. */
	static Uri toWebUri(Uri uri)
	{
		if ("market".equals(uri.getScheme()))
			return Uri.parse("https://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
		if ("vnd.youtube".equals(uri.getScheme()))
			return Uri.parse("https://www.youtube.com/watch?v=" + uri.getSchemeSpecificPart().replace("//", ""));
		return uri;
	}
}
