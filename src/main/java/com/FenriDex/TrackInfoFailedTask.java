/*
 * Closes the activity's dialog with ID 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.FenriDex;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable
{
	private final Shoutcastradio_1600787842_9e2049a2c5 outer;
	
	/**
	 * @param shoutcastradio_1600787842_9e2049a2c5 =
	 *            reference to parent activity
	 */
	TrackInfoFailedTask(Shoutcastradio_1600787842_9e2049a2c5 shoutcastradio_1600787842_9e2049a2c5) {
		outer = shoutcastradio_1600787842_9e2049a2c5;
	}
	
    @Override
    public final void run()
    {
    	// removeDialog also discards the saved dialog instance, so a later showDialog(3) builds
    	// that dialog anew.
    	outer.removeDialog(3);
        Toast toast = Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
