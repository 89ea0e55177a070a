/*
 * Removes dialog 3 from the radio and shows the unable_to_get_track_info string as a long toast.
 */
package com.FenriDex;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio249254 radio;

    TrackInfoFailedRunnable(Radio249254 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
