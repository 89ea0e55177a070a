/*
 * Runnable that fills the activity's track fields from the audio item when no track info is used:
 * path and bitmap come from the item, all text fields are emptied, the info is marked loaded and
 * dialog 2 is shown.
 */
package com.FenriDex;

final class ShoutcastradioActivity$17
implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		ShoutcastradioActivity.access$5200(owner);
		ShoutcastradioActivity.access$5400(owner);
		owner._path = item.path;
		owner._title = "";
		owner._artist = "";
		owner._album = "";
		owner._duration = "";
		owner._bitmap = item.bitmap;
		ShoutcastradioActivity.access$5000(owner);
		owner._trackInfoLoaded = true;
		owner.showDialog(2);
	}

	final AudioItem item;
	final ShoutcastradioActivity owner;

	ShoutcastradioActivity$17(ShoutcastradioActivity activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
}
