package com.renvafen.maqarit19;

/**
 * Fills Audio535554's track info fields from looked-up details, then shows the track info dialog.
 */
final class Audio535554TrackInfoCallback 
    implements TrackInfoListener
{
    final Audio535554 activity;
    final AudioItem item;
    

    Audio535554TrackInfoCallback(Audio535554 activity, AudioItem item)
    {
        this.activity = activity;
        
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(String title, String album, String artist, String year) 
    {
        // remove the please-wait dialog
        activity.removeDialog(3);

        activity.resetTrackInfoFields();

        // A track without a title tag keeps the playlist's title; missing tags stay blank.
        activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;

        activity.trackInfoArtist = artist;

        activity.trackInfoAlbum = album;

        activity.trackInfoYear = year;

        // The tags are kept on the item, so the share text names them.
        item.title = activity.trackInfoTitle;
        item.album = album;
        item.artist = artist;
        item.year = year;

        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();

        // show the track info dialog
        activity.showDialog(2);
    }

}
