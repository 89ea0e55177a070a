/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249252$18 implements Runnable {
        final Radio249252 radio;
    
        Radio249252$18(Radio249252 radio2) {
                radio = radio2;
        }

        @Override
        public final void run() {
                radio.removeDialog(3);
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
        }
}
