/*
 * Dismisses the activity's DIALOG_TRACK_INFO_PROGRESS dialog and shows a long toast saying track
 * info could not be fetched; it holds only the activity.
 */
package com.renvafen.maqarit19;

import android.widget.Toast;

final class Audio535555TrackInfoErrorRunnable 
    implements Runnable
{
    final Audio535555 activity;

    Audio535555TrackInfoErrorRunnable(Audio535555 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run() 
    {
        // remove the please-wait dialog
        activity.removeDialog(Audio535555.DIALOG_TRACK_INFO_PROGRESS);

        Toast.makeText(activity, 
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }

}
