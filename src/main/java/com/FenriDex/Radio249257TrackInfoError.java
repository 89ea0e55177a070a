/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249257TrackInfoError implements Runnable {
	final Radio249257 radio;

	Radio249257TrackInfoError(Radio249257 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
