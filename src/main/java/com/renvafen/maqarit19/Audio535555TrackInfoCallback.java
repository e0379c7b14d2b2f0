package com.renvafen.maqarit19;

/**
 * Fills Audio535555's track info fields from looked-up details, then shows the track info dialog.
 */
final class Audio535555TrackInfoCallback 
    implements TrackInfoListener
{
    final Audio535555 activity;
    final AudioItem item;
    

    Audio535555TrackInfoCallback(Audio535555 activity, AudioItem item)
    {
        this.activity = activity;
        
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(String title, String album, String artist, String year) 
    {
        // remove the please-wait dialog
        activity.removeDialog(Audio535555.DIALOG_TRACK_INFO_PROGRESS);

        activity.resetTrackInfoFields();

        // A track without a title tag keeps the playlist's title; missing tags stay blank.
        activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;

        activity.trackInfoArtist = artist;

        activity.trackInfoAlbum = album;

        activity.trackInfoYear = year;

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();

        // show the track info dialog
        activity.showDialog(Audio535555.DIALOG_TRACK_INFO);
    }

}
