/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the info
 * fields untouched.
 */
package com.FenriDex;

import android.widget.Toast;

final class Shoutcastradio_1586274335_ac2a678c7a$18 implements Runnable {
    final Shoutcastradio_1586274335_ac2a678c7a activity;

    Shoutcastradio_1586274335_ac2a678c7a$18(Shoutcastradio_1586274335_ac2a678c7a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity,
        		R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
