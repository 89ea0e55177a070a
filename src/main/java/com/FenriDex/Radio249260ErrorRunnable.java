/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249260ErrorRunnable implements Runnable {

    private final Radio249260 owner;

    Radio249260ErrorRunnable(Radio249260 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
