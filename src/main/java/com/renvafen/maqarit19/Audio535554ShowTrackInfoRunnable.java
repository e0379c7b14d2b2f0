package com.renvafen.maqarit19;

/**
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank.
 */
final class Audio535554ShowTrackInfoRunnable
    implements Runnable
{
    final Audio535554 activity;
    final AudioItem item;

    Audio535554ShowTrackInfoRunnable(
        Audio535554 activity,
        AudioItem item)
    {
        this.activity = activity;
        
        this.item = item;
    }
        
    @Override
    public final void run() 
    {
        // dismiss the earlier please-wait dialog
        activity.removeDialog(3);

        activity.resetTrackInfoFields();

        // Here the dialog is prepared before the fields are filled and refreshed.
        activity.prepareTrackInfoDialog();

        activity.trackInfoTitle = item.title;

        // set the fields to an empty string
        activity.trackInfoArtist = "";

        activity.trackInfoAlbum = "";

        activity.trackInfoYear = "";
    
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        // display the track info in text views
        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        
        // show the track info dialog
        activity.showDialog(2);
    }
}
