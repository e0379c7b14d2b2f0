/*
 * A mutable record of one download-cache entry, created with state NONE, progress 0 and an empty
 * file name.
 */
package com.renvafen.maqarit19;

/**
 * One entry of the download cache: its state, download progress, the name of its file in the
 * cache directory, and whether that file is downloaded (merged into the cache).
 */
public class CacheItem
{
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public int progress;
	public String fileName = "";
	public boolean merged;

	public static CacheItem empty()
	{
		// A new item on each call, so callers may change it freely.
		return new CacheItem();
	}
}
