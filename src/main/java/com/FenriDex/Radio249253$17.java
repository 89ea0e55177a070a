/*
 * Shows dialog 2 for the item with only its title and description, blanking artist, album, year
 * and shoutcast, after removing dialog 3.
 */
package com.FenriDex;

final class Radio249253$17 implements Runnable {
	final Radio249253 this$0;
	final AudioItem val$item;
	
	Radio249253$17(Radio249253 radio249253, AudioItem audioItem) {
		this$0 = radio249253;
		val$item = audioItem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);

		Radio249253.access$5200(this$0);
		
		Radio249253.access$5400(this$0);

		// Unlike the TrackInfo callback, access$5400 runs here before the fields are filled.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		
		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$item.description;

		Radio249253.access$5000(this$0);

		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
