/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249262$18 implements Runnable {
    
    final Radio249262 radio249260;
    
    Radio249262$18(Radio249262 radio249260) {
        super();
        this.radio249260 = radio249260;
    }
    
    @Override
    public final void run() {
           radio249260.removeDialog(3);
        Toast.makeText(radio249260, R.string.unable_to_get_track_info, 1).show();
        
    }
}
