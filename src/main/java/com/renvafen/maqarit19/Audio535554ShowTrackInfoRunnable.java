package com.renvafen.maqarit19;

/**
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank.
 */
final class Audio535554ShowTrackInfoRunnable
    implements Runnable
{
    final Audio535554 outer;
    final AudioItem item;

    Audio535554ShowTrackInfoRunnable(
        Audio535554 audio535554,
        AudioItem item)
    {
        this.outer = audio535554;
        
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
