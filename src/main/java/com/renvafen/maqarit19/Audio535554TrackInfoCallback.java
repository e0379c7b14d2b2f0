package com.renvafen.maqarit19;

/**
 * Fills Audio535554's track info fields from looked-up details, then shows the track info dialog.
 */
final class Audio535554TrackInfoCallback 
    implements TrackInfoListener
{
    final Audio535554 outer;
    final AudioItem item;
    

    Audio535554TrackInfoCallback(Audio535554 audio535554, AudioItem item)
    {
        this.outer = audio535554;
        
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

        // The tags are kept on the item, so the share text names them.
        item.title = outer.trackInfoTitle;
        item.album = album;
        item.artist = artist;
        item.year = year;

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();

        // show the track info dialog
        outer.showDialog(2);
    }

}
