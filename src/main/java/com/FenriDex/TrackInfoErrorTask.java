/*
 * Runs on the activity when track details cannot be fetched, removing dialog 3 and showing a long
 * toast with the failure message.
 */
package com.FenriDex;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Shoutcastradio_1586274372_1393bdce52 activity;

    TrackInfoErrorTask(Shoutcastradio_1586274372_1393bdce52 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
