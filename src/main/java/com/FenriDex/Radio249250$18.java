/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.FenriDex;

import android.widget.Toast;

// anonymous class in Radio249250
final class Radio249250$18
        implements Runnable
{

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio249250 radio;

    Radio249250$18
            (Radio249250 radio1)
    {
        super();
        radio = radio1;
    }
}
