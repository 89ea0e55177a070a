/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.FenriDex;

import android.widget.Toast;

final class ShoutcastradioActivity$18
implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final ShoutcastradioActivity owner;

	ShoutcastradioActivity$18(ShoutcastradioActivity activity)
	{
		owner = activity;
	}
}
