/*
 * Fixed answers for the cache checks, plus a live check that the shared storage is mounted for
 * reading and writing.
 */
package com.renvafen.maqarit19;

import android.os.Environment;

/**
 * The download cache's settings.
 */
final class CacheSettings
{
	/** Cached files are checked against the disk. */
	static boolean isCheckFilesEnabled()
	{
		return true;
	}

	/** Queued tracks are not downloaded on their own. */
	static boolean isAutoDownloadEnabled()
	{
		return false;
	}

	/** The cache lives on the shared storage, which must be mounted. */
	static boolean isStorageAvailable()
	{
		// Storage mounted read-only gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
