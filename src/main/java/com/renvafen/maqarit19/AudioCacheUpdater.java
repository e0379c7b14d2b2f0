/*
 * Handles only the SET_DOWNLOADED action, one request at a time on the worker thread, and stays in
 * the foreground meanwhile. It takes the map published under the file name if there is one, else
 * reads the file, else starts an empty map. It then marks the key and writes the whole map back to
 * the file.
 */
package com.renvafen.maqarit19;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the one
 * AudioCacheService has current, and answers SAVED (with PATH, AUTOPLAY and AUTOPLAY_INTENT) or
 * ERROR, with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.renvafen.maqarit19.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "KEY");
		String path = intent.getStringExtra(PREFIX + "PATH");
		String result = "ERROR";
		// Any other action writes nothing and answers ERROR.
		if ("com.renvafen.maqarit19.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			try
			{
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null)
				{
					try
					{
						map = AudioCacheLoader.read(this, filename);
					}
					catch (FileNotFoundException e)
					{
						map = new AudioCacheMap(null);
					}
				}
				// Only the file's name is stored, and getPath rebuilds the path from the cache
				// directory; e.g. "/x/y/b.mp3" stores "b.mp3".
				map.setFileName(key, new File(path).getName());
				// Each setter tells the map's status listener, if any, so three changes go out in
				// this order.
				map.setDownloaded(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				AudioCacheSaver.write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.renvafen.maqarit19.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PREFIX + "KEY", key);
		if ("SAVED".equals(result))
		{
			broadcast.putExtra(PREFIX + "PATH", path);
			broadcast.putExtra(PREFIX + "AUTOPLAY", intent.getBooleanExtra(PREFIX + "AUTOPLAY", false));
			// The cast picks the Parcelable overload of putExtra; the value may be null.
			broadcast.putExtra(PREFIX + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(PREFIX + "AUTOPLAY_INTENT"));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
