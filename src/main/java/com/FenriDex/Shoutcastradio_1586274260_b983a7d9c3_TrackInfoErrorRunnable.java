/*
 * When run, it removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string, reporting that track info could not be fetched.
 */
package com.FenriDex;

import android.widget.Toast;

final class Shoutcastradio_1586274260_b983a7d9c3_TrackInfoErrorRunnable implements Runnable
{
	final Shoutcastradio_1586274260_b983a7d9c3 owner;
//	===========================================



//	===========================================

	Shoutcastradio_1586274260_b983a7d9c3_TrackInfoErrorRunnable(Shoutcastradio_1586274260_b983a7d9c3 owner)
	{
		this.owner = owner;
	}

//	===========================================

	@Override
    public final void run()
	{
		// The dialog is removed first, so the toast is not shown under it.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
