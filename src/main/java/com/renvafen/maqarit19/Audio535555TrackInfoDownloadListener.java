/*
 * Passes a stream info result for one audio item to its activity: metadata goes to showTrackInfo,
 * and an error with either of two response codes stores the failing URL in lastBadUrl.
 */
package com.renvafen.maqarit19;

final class Audio535555TrackInfoDownloadListener 
    implements StreamInfoTask.Listener
{
    final Audio535555 activity;
    final AudioItem item;

    Audio535555TrackInfoDownloadListener(
        Audio535555 activity,
        AudioItem item)
    {
        this.activity = activity;
        
        this.item = item;
    }

    @Override
    public final void onMetadataAvailable(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int responseCode) 
    {

        if (responseCode == -3 || responseCode == -1)
        {
            activity.lastBadUrl = url;
        }
    }

}
