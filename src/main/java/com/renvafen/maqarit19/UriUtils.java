/*
 * Static helpers the website screen uses to classify a link, name it, strip a tel number and
 * shorten text for a message.
 */
package com.renvafen.maqarit19;

import android.net.Uri;

/**
 * What the website screen needs to know of a link.
 */
final class UriUtils
{
	/** An Android intent link ("intent:..."), which an app of the device opens. */
	static boolean isAppLink(Uri uri)
	{
		return "intent".equals(uri.getScheme());
	}

	/** A link the web view loads itself. */
	static boolean isWebViewUrl(Uri uri)
	{
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme)
				|| "data".equals(scheme);
	}

	/** The host of a link, or what follows its scheme when it has none. */
	static String getDisplayName(Uri uri)
	{
		String host = uri.getHost();
		// A link without a host, such as mailto:a@b, is shown as a@b.
		return host != null && host.length() > 0 ? host : uri.getSchemeSpecificPart();
	}

	/** A tel: link with its number's separators left out: "tel:+1 (555) 01-23" gives "tel:+15550123". */
	static Uri normalize(Uri uri)
	{
		// Keeps digits and + * # , ; and carries the scheme over exactly as given.
		return Uri.parse(uri.getScheme() + ":" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""));
	}

	/** Cut to 60 characters for a message. */
	static String formatForDisplay(String text)
	{
		// 57 characters plus "..." make exactly 60, so a 61-character text comes back 60 long.
		// Texts of 60 or fewer characters stay whole.
		return text.length() > 60 ? text.substring(0, 57) + "..." : text;
	}
}
