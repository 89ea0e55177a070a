/*
 * Passes loaded stream metadata for its item to the owner's handleStreamMetadata, and records a
 * reported stream URL in the owner only for certain bitrate codes.
 */
package com.FenriDex;

final class Shoutcastradio_1586274286_536317a011_TrackLoadListener implements LiveStreamInfoTask.TrackLoadListener
{
	final Shoutcastradio_1586274286_536317a011 owner;
	final AudioItem item;
//	===========================================


//	===========================================

	Shoutcastradio_1586274286_536317a011_TrackLoadListener(Shoutcastradio_1586274286_536317a011 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

//	===========================================

	@SuppressWarnings({"synthetic-access"})
	@Override
    public final void onMetadataLoaded(StreamMetadata metadata)
	{
		owner.handleStreamMetadata(this.item, metadata);
	}

	@Override
	public final void onStreamUrl(String url, int bitrate)
	{
		// Only bitrate values -3 and -1 update streamUrl; any other value, including any positive
		// bitrate, leaves it unchanged.
		if (bitrate == -3 || bitrate == -1)
		{
			owner.streamUrl = url;
		}
	}


}
