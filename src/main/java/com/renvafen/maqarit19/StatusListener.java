/*
 * Called with the cache key and the entry's new state.
 */
package com.renvafen.maqarit19;

/**
 * Hears every change of a cache entry.
 */
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState state);
}
