/*
 * Forwards stream metadata for the captured audio item to the owning activity, and keeps a status
 * message only for the codes handled below.
 */
package com.FenriDex;

final class ShoutcastradioActivity$15
implements StreamMetadataFetcher.Listener
{

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		ShoutcastradioActivity.access$3100(owner, item, streammetadata);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only codes -3 and -1 store the message; every other status code is ignored.
		if (i == -3 || i == -1)
		{
			owner._statusMessage = s;
		}
	}

	final AudioItem item;
	final ShoutcastradioActivity owner;

	ShoutcastradioActivity$15(ShoutcastradioActivity activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
}
