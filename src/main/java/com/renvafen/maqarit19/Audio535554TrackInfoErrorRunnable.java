/*
 * Dismisses the activity's please-wait dialog and shows a long toast saying track info could not
 * be fetched; it holds only the activity.
 */
package com.renvafen.maqarit19;

import android.widget.Toast;

final class Audio535554TrackInfoErrorRunnable 
    implements Runnable
{
    final Audio535554 activity;

    Audio535554TrackInfoErrorRunnable(Audio535554 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run() 
    {
        // remove the please-wait dialog
        activity.removeDialog(3);

        Toast.makeText(activity, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

}
