/*
 * Removes dialog 3 and shows a long toast saying track info could not be found for the captured
 * activity.
 */
package com.FenriDex;

import android.widget.Toast;

final class Shoutcastradio_1586274698_cdff476984$18 implements Runnable {
    final Shoutcastradio_1586274698_cdff476984 activity;

    Shoutcastradio_1586274698_cdff476984$18(Shoutcastradio_1586274698_cdff476984 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
