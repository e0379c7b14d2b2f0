/*
 * Reads the tags with MediaMetadataRetriever on the background thread, returning null when
 * setDataSource or extraction throws so that LoadTask's failure path runs.
 */
package com.renvafen.maqarit19;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its URL.
 */
class RemoteInfoTask extends LoadTask<String>
{
	RemoteInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	protected String[] doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// Runs after success and failure alike, freeing the retriever.
				retriever.release();
			}
			catch (IOException e)
			{
				// nothing was held
			}
		}
	}
}
