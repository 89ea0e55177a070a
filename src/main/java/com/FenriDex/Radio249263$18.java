/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249263$18 implements Runnable {
	final Radio249263	radio;

	Radio249263$18(Radio249263 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
