/*
 * Base of AsyncTasks that look up a track's tags: a subclass's doInBackground returns readTags'
 * array, or null on failure, and onPostExecute delivers it on the main thread to the listener or
 * to the error handler.
 */
package com.renvafen.maqarit19;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks a track's details up off the main thread.
 */
abstract class LoadTask<Params> extends AsyncTask<Params, Void, String[]>
{
	private final TrackInfoListener listener;
	/** Run instead of the listener when the lookup fails; without one the listener hears no tags. */
	Runnable errorHandler;

	LoadTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	/** Title, album, artist and year as the retriever found them. */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		// Ordered to match onTrackInfoReady's arguments; a tag the file lacks comes back null.
		return new String[]{
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		if (tags == null && errorHandler != null)
		{
			errorHandler.run();
			return;
		}
		if (tags == null)
			tags = new String[4];
		listener.onTrackInfoReady(tags[0], tags[1], tags[2], tags[3]);
	}
}
