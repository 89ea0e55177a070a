/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249245$18 implements Runnable
{
	Radio249245$18(final Radio249245 radio)
	{
		this.radio = radio;
	}

	final Radio249245 radio;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
