/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249253$18 implements Runnable {
	final Radio249253 this$0;
	
	Radio249253$18(Radio249253 radio249253) {
		this$0 = radio249253;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
