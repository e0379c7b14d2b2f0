/*
 * Writes a published cache map as a JSON object keyed by track URI, in the shape
 * AudioCacheLoader.read expects, then broadcasts SAVED or ERROR locally with FILENAME. Each start
 * puts the service in the foreground with a download notification, and the worker drops it once
 * the broadcast has gone. AudioCacheUpdater reuses goForeground and write.
 */
package com.renvafen.maqarit19;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService published under FILENAME to that file in the app's
 * private files, and answers SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.renvafen.maqarit19.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** A service started with startForegroundService must go to the foreground at once. */
	static void goForeground(Service service)
	{
		// The notification uses the channel "audio_cache" and the id
		// R.id.audio_download_notification, which stopForeground(true) later removes.
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.status_downloading))
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Done before super queues the intent, so it happens on the main thread as soon as the
		// service starts.
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/** Writes a map as JSON: each key with its state, progress, file name and downloaded flag. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		try
		{
			JSONObject json = new JSONObject();
			// The keys view is live, so entries added while the loop runs may be written too.
			for (String key : map.keys())
			{
				CacheItem item = map.getItem(key);
				json.put(key, new JSONObject()
						.put("state", item.state.name())
						.put("progress", item.progress)
						.put("fileName", item.fileName)
						.put("merged", item.merged));
			}
			// MODE_PRIVATE replaces the file's old contents.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// Stays ERROR when nothing is published under the name or when the write throws.
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.renvafen.maqarit19.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
