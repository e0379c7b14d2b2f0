package com.renvafen.maqarit19;

/**
 * Fills Audio535554's track info fields from looked-up details, then shows the track info dialog.
 */
final class Audio535554TrackInfoCallback 
    implements TrackDetailsListener
{
    final Audio535554 outer;
    final AudioItem item;
    

    Audio535554TrackInfoCallback(Audio535554 audio535554, AudioItem item)
    {
        this.outer = audio535554;
        
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails juziyInfo) 
    {
        // remove the please-wait dialog
        outer.removeDialog(3);

        outer.resetTrackInfoFields();

        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog, with the item's title and description and blank
        // artist, album and year.
        if (juziyInfo != null)
        {
            outer.trackInfoArtist = juziyInfo.artist;

            outer.trackInfoAlbum = juziyInfo.album;

            outer.trackInfoYear = juziyInfo.year;

        }
        else
        {
            // set the fields to an empty string
            outer.trackInfoArtist = "";

            outer.trackInfoAlbum = "";

            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();

        // show the track info dialog
        outer.showDialog(2);
    }

}
