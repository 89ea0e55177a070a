/*
 * Fills the owner's fields from the item alone, with empty track strings, then clears dialog 3,
 * stops progress tracking, loads the album image, refreshes the controls and opens dialog 2, in
 * the same order as the track-info listener.
 */
package com.FenriDex;

final class Shoutcastradio_1586274286_536317a011_TrackInfoReadyRunnable implements Runnable
{
	final Shoutcastradio_1586274286_536317a011 owner;
	final AudioItem item;
//	===========================================



//	===========================================

	Shoutcastradio_1586274286_536317a011_TrackInfoReadyRunnable(Shoutcastradio_1586274286_536317a011 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

//	===========================================

	@SuppressWarnings({"synthetic-access"})
	@Override
    public final void run()
	{
		owner.removeDialog(3);
		owner.stopProgressTracking();
		// The track fields are always cleared because no track info reaches this path.
		owner.itemTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackTitle = "";
		owner.trackDetails = "";
		owner.itemImageUrl = item.imageUrl;

		// This runs after itemImageUrl is assigned, so the image lookup uses this item's URL.
		owner.getAlbumImage();

		owner.showingControls = true;
		owner.updateAllControls();
		owner.showDialog(2);
	}

}
