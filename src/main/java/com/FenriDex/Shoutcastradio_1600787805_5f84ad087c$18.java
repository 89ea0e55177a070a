package com.FenriDex;

import android.widget.Toast;

/**
 * {@link Runnable} for reporting that no track info is available.
 */
final class Shoutcastradio_1600787805_5f84ad087c$18 implements Runnable {
	final Shoutcastradio_1600787805_5f84ad087c activity;

	Shoutcastradio_1600787805_5f84ad087c$18(Shoutcastradio_1600787805_5f84ad087c activity) {
		// Only the activity is needed, since no item data is shown.
		this.activity = activity;
	}

	/**
	 * Shows that the track info could not be retrieved.
	 */
	@Override
	public final void run() {
		// Remove the dialog
		activity.removeDialog(3);
		// Show the toast
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
