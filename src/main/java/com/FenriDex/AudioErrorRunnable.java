/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.FenriDex;

import android.widget.Toast;

final class AudioErrorRunnable implements Runnable {

	final AudioActivity activity;

	AudioErrorRunnable(AudioActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
