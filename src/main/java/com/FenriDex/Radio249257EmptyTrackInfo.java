/*
 * Shows track info on the Radio249257 activity for an item with no metadata: it removes dialog 3,
 * takes the title and description from the item, blanks every other track-info field and shows
 * dialog 2.
 */
package com.FenriDex;

final class Radio249257EmptyTrackInfo implements Runnable {
	final Radio249257 radio;
	final AudioItem item;

	Radio249257EmptyTrackInfo(Radio249257 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.releaseTrackInfoWakeLock();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.acquireTrackInfoWakeLock();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
