/*
 * Holds one CacheItem per key in a concurrent map and creates the item on the first write. Every
 * setter edits that item and then reports its new state to statusListener, if one is set. Readers
 * get a fresh empty item for unknown keys, so lookups never return null. merge folds another map
 * into this one, preferring downloaded entries, and tells removalListener about the files it
 * deletes.
 */
package com.renvafen.maqarit19;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by key (a track's URI). Every change is told to the status
 * listener; the files live in one directory on the shared storage.
 */
public class AudioCacheMap
{
	/**
	 * A single shared instance; writes to it reach everyone who holds it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface FileRemovalListener
	{
		void onFileRemoved(String key, String path, boolean success);
	}

	public StatusListener statusListener;
	public FileRemovalListener removalListener;

	/**
	 * ConcurrentHashMap takes no null keys, so a write with a null key throws; contains guards
	 * reads against that.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(FileRemovalListener removalListener)
	{
		this.removalListener = removalListener;
	}

	Set<String> keys()
	{
		return items.keySet();
	}

	private CacheItem edit(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Listeners learn only the key and its current state, whichever field changed.
	 */
	private void changed(String key, CacheItem item)
	{
		if (statusListener != null)
			statusListener.onStatusChanged(key, item.state);
	}

	public void setState(String key, CacheItem.CacheState state)
	{
		CacheItem item = edit(key);
		item.state = state;
		changed(key, item);
	}

	public void setProgress(String key, int progress)
	{
		CacheItem item = edit(key);
		item.progress = progress;
		changed(key, item);
	}

	public void setDownloaded(String key, boolean downloaded)
	{
		CacheItem item = edit(key);
		item.merged = downloaded;
		changed(key, item);
	}

	public void setFileName(String key, String fileName)
	{
		CacheItem item = edit(key);
		item.fileName = fileName;
		changed(key, item);
	}

	public boolean contains(String key)
	{
		return key != null && items.containsKey(key);
	}

	public boolean isDownloaded(String key)
	{
		return contains(key) && items.get(key).merged;
	}

	public CacheItem getItem(String key)
	{
		// An unknown key gets a new CacheItem on each call, so its state is NONE and its file name
		// is empty, and changing that item leaves the map alone.
		return contains(key) ? items.get(key) : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	/** The file of a key in the cache directory; empty when the key has no file name. */
	public String getPath(String key)
	{
		String fileName = getItem(key).fileName;
		if (fileName == null || fileName.length() == 0)
			return "";
		return new File(getDirectory(), fileName).getPath();
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.renvafen.maqarit19/audio_cache").getPath();
	}

	/**
	 * A file name from the key's last path segment, kept to safe characters, behind the key's hash
	 * so that two keys ending alike get two files: "http://h/a/b c.mp3" gives "1f2e3d4c_b_c.mp3".
	 */
	public String createFileName(String key)
	{
		String name = key.substring(key.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// %08x prints the hash as eight hex digits, negative hashes included, in the int's
		// unsigned form.
		return String.format("%08x_%s", key.hashCode(), name);
	}

	/**
	 * Takes in the other map's entries that this one lacks, or whose file the other has downloaded
	 * and this one hasn't. Where both hold a downloaded file under different names, the other's
	 * file is removed.
	 */
	public void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem ours = items.get(key);
			if (ours == null || (theirs.merged && !ours.merged))
			{
				// The other map's CacheItem object itself goes in, so both maps then share it. An
				// entry that this map has downloaded and the other hasn't is left as it is.
				items.put(key, theirs);
				changed(key, theirs);
			}
			else if (theirs.merged && ours.merged && !theirs.fileName.equals(ours.fileName))
			{
				File file = new File(getDirectory(), theirs.fileName);
				// The removal branch sends no status change, since this map's entry stays the
				// same.
				boolean removed = file.delete();
				if (removalListener != null)
					removalListener.onFileRemoved(key, file.getPath(), removed);
			}
		}
	}
}
