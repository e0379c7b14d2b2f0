package com.renvafen.maqarit19;

/**
 * Fills Audio535555's track info fields from looked-up details, then shows the track info dialog.
 */
final class Audio535555TrackInfoCallback 
    implements TrackInfoListener
{
    final Audio535555 outer;
    final AudioItem item;
    

    Audio535555TrackInfoCallback(Audio535555 audio535555, AudioItem item)
    {
        this.outer = audio535555;
        
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady(String title, String album, String artist, String year) 
    {
        // remove the please-wait dialog
        outer.removeDialog(3);

        outer.resetTrackInfoFields();

        // A track without a title tag keeps the playlist's title; missing tags stay blank.
        outer.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;

        outer.trackInfoArtist = artist;

        outer.trackInfoAlbum = album;

        outer.trackInfoYear = year;

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();

        // show the track info dialog
        outer.showDialog(2);
    }

}
