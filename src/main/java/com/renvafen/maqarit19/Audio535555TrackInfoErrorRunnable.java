package com.renvafen.maqarit19;

import android.widget.Toast;

/**
 * Closes the please-wait dialog and tells the user in a long toast that track info could not be
 * fetched.
 */
final class Audio535555TrackInfoErrorRunnable 
    implements Runnable
{
    final Audio535555 outer;

    Audio535555TrackInfoErrorRunnable(Audio535555 audio535555)
    {
        this.outer = audio535555;
    }

    @Override
    public final void run() 
    {
        // remove the please-wait dialog
        outer.removeDialog(3);

        Toast.makeText(outer, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

}
