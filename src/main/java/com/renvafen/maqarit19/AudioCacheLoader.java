/*
 * Runs on the IntentService worker thread, one request at a time. read turns the stored JSON
 * object, keyed by track URI, into a fresh map. onHandleIntent publishes that map and broadcasts
 * the outcome locally, so listeners can tell a missing file from a damaged one.
 */
package com.renvafen.maqarit19;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the cache map stored in the file FILENAME of the app's private files, publishes it in
 * AudioCacheService's caches under that name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.renvafen.maqarit19.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.renvafen.maqarit19.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/** Throws FileNotFoundException when the file is not there. */
	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (FileInputStream in = context.openFileInput(filename))
		{
			byte[] buffer = new byte[4096];
			int n;
			// Reads 4096 bytes at a time until read returns -1 at the end of the file.
			while ((n = in.read(buffer)) > 0)
				text.write(buffer, 0, n);
		}
		try
		{
			JSONObject json = new JSONObject(text.toString("UTF-8"));
			// The map has no removal listener and no status listener yet, so the setters below
			// notify no one.
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject item = json.getJSONObject(key);
				// A state that is not a CacheState name makes valueOf throw
				// IllegalArgumentException; like a missing field, it is rethrown as IOException.
				map.setState(key, CacheItem.CacheState.valueOf(item.getString("state")));
				map.setProgress(key, item.getInt("progress"));
				map.setFileName(key, item.getString("fileName"));
				map.setDownloaded(key, item.getBoolean("merged"));
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		// FileNotFoundException is an IOException, so it is caught first to tell a missing file
		// apart from a read or parse failure.
		try
		{
			AudioCacheService.putCache(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// The outcome is part of the action, e.g.
		// "com.renvafen.maqarit19.AudioCacheLoader.broadcast.ERROR", so receivers filter by
		// action.
		Intent broadcast = new Intent("com.renvafen.maqarit19.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// Echoed as given; false when the request did not carry it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
