/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.FenriDex;

import android.widget.Toast;

final class TrackInfoFailureRunnable
		implements
			java.lang.Runnable {

	final Shoutcastradio_1600787760_2c58360a3e outer;

	TrackInfoFailureRunnable(
			Shoutcastradio_1600787760_2c58360a3e activity) {
		outer = activity;

	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
