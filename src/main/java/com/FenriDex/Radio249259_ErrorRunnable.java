/*
 * Meant to be run on a Radio249259 instance: it drops that instance's dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.FenriDex;

import android.widget.Toast;

final class Radio249259_ErrorRunnable implements Runnable
{
	private final Radio249259 mainInstance;

	Radio249259_ErrorRunnable(Radio249259 mainInstance)
	{
		this.mainInstance = mainInstance;
	}
	
	@Override
	public final void run()
	{
		// - remove progress dialog, if needed
		this.mainInstance.removeDialog(3);
		Toast.makeText(this.mainInstance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
