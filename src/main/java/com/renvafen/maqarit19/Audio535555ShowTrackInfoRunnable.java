package com.renvafen.maqarit19;

/**
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank.
 */
final class Audio535555ShowTrackInfoRunnable
    implements Runnable
{
    final Audio535555 outer;
    final AudioItem item;

    Audio535555ShowTrackInfoRunnable(
        Audio535555 audio535555,
        AudioItem item)
    {
        this.outer = audio535555;
        
        this.item = item;
    }
        
    @Override
    public final void run() 
    {
        // dismiss the earlier please-wait dialog
        outer.removeDialog(3);

        outer.resetTrackInfoFields();

        // Here the dialog is prepared before the fields are filled and refreshed.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;

        // set the fields to an empty string
        outer.trackInfoArtist = "";

        outer.trackInfoAlbum = "";

        outer.trackInfoYear = "";
    
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        // display the track info in text views
        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;
        
        // show the track info dialog
        outer.showDialog(2);
    }
}
