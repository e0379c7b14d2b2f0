/*
 * Static helpers that hand links to other apps: an intent: link started from an activity, a URL
 * viewed in a new task, or a SENDTO message intent.
 */
package com.renvafen.maqarit19;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links outside the web view.
 */
final class LinkLauncher
{
	/** Starts the app an intent link names; false when the link is bad or no app takes it. */
	static boolean openAppLink(Activity activity, Uri uri)
	{
		try
		{
			// A link that won't parse throws URISyntaxException, and one no app handles throws
			// ActivityNotFoundException, a RuntimeException; both give false.
			activity.startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
			return true;
		}
		catch (URISyntaxException | RuntimeException e)
		{
			return false;
		}
	}

	static void openInBrowser(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that isn't an activity start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** A message to the link's number, under the given scheme when the link has none. */
	static Intent createIntent(Uri uri, String defaultScheme)
	{
		if (uri.getScheme() == null)
			uri = Uri.fromParts(defaultScheme, uri.toString(), null);
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
