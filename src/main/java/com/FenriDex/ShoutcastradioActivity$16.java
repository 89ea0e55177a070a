/*
 * Receives track info for the captured audio item, closes dialog 3, copies the item's path and
 * bitmap plus the title, artist and album into the activity's fields, clears the duration, marks
 * the info as loaded, then shows dialog 2.
 */
package com.FenriDex;

final class ShoutcastradioActivity$16
	implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		ShoutcastradioActivity.access$5200(owner);
		owner._path = item.path;
		// A null result blanks the text fields so that values from the previous track do not
		// remain.
		if (trackinfo != null)
		{
			owner._title = trackinfo.title;
			owner._artist = trackinfo.artist;
			owner._album = trackinfo.album;
		} else
		{
			owner._title = "";
			owner._artist = "";
			owner._album = "";
		}
		owner._duration = "";
		owner._bitmap = item.bitmap;
		ShoutcastradioActivity.access$5000(owner);
		owner._trackInfoLoaded = true;
		ShoutcastradioActivity.access$5400(owner);
		owner.showDialog(2);
	}

	final AudioItem item;
	final ShoutcastradioActivity owner;

	ShoutcastradioActivity$16(ShoutcastradioActivity activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
}
