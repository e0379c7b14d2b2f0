/*
 * A one-method callback that delivers all four tag values in a single call.
 */
package com.renvafen.maqarit19;

/**
 * Receives a track's tags; a tag the file doesn't have is null.
 */
interface TrackInfoListener
{
	void onTrackInfoReady(String title, String album, String artist, String year);
}
