/*
 * Fills the Radio249253 track-info fields from the item and the fetched TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.FenriDex;

final class Radio249253$16 implements TrackInfoCallback {
	final Radio249253 this$0;
	final AudioItem val$item;
	
	Radio249253$16(Radio249253 radio249253, AudioItem audioItem) {
		this$0 = radio249253;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);

		Radio249253.access$5200(this$0);

		this$0.trackInfoTitle = val$item.title;
		// A null result blanks artist, album and year instead of keeping the previous item's
		// values.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$item.description;

		Radio249253.access$5000(this$0);

		// All fields are set before showDialog(2), so the dialog opens only once this item's
		// values are in place.
		this$0.showingTrackInfo = true;
		
		Radio249253.access$5400(this$0);

		this$0.showDialog(2);
	}
}
