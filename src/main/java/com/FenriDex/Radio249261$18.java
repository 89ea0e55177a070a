/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249261$18
 implements Runnable
{
	final Radio249261 radio;

    Radio249261$18(Radio249261 paramRadio)
    {
		radio = paramRadio;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
