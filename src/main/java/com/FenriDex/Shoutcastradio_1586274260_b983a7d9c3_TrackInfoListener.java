/*
 * Called with the fetched track info; it clears dialog 3, stops progress tracking, and copies the
 * item's title and image URL plus the result's artist, album and title into the owner. Then it
 * loads the album image, refreshes the controls and opens dialog 2.
 */
package com.FenriDex;

final class Shoutcastradio_1586274260_b983a7d9c3_TrackInfoListener implements TrackInfoCallback
{
	final Shoutcastradio_1586274260_b983a7d9c3 owner;
	final AudioItem item;
//	===========================================



//	===========================================

	Shoutcastradio_1586274260_b983a7d9c3_TrackInfoListener(Shoutcastradio_1586274260_b983a7d9c3 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

//	===========================================

	@Override
    public final void onTrackInfo(final TrackInfo result)
	{
		owner.removeDialog(3);
		owner.stopProgressTracking();
		owner.itemTitle = item.title;

		// A null result leaves the three track fields empty rather than keeping values from an
		// earlier track.
		if (result != null)
		{
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackTitle = result.title;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackTitle = "";
		}

		owner.trackDetails = "";
		owner.itemImageUrl = item.imageUrl;

		// This runs after itemImageUrl is set, so the image fetched belongs to this item.
		owner.getAlbumImage();

		owner.showingControls = true;
		owner.updateAllControls();
		owner.showDialog(2);
	}

}
