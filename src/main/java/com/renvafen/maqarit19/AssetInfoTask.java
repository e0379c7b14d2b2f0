/*
 * Opens a MediaMetadataRetriever on an asset's region of the package and returns the track's tags,
 * or null when the asset can't be read.
 */
package com.renvafen.maqarit19;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
class AssetInfoTask extends LoadTask<AssetFileDescriptor>
{
	AssetInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try (AssetFileDescriptor afd = files[0])
		{
			// An asset descriptor points into the package file, so the start offset and length
			// pick out the track.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				// nothing was held
			}
		}
	}
}
