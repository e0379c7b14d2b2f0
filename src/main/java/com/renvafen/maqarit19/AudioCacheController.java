package com.renvafen.maqarit19;

/**
 * What the screens hold of the download cache service.
 */
public interface AudioCacheController
{
}
