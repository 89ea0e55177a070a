/*
 * Fills the Radio249257 track-info fields from a TrackInfo result and the item, then replaces
 * dialog 3 with dialog 2, taking a fresh track-info wake lock just before showing it.
 */
package com.FenriDex;

final class Radio249257TrackInfoCallback implements TrackInfoCallback {
	final Radio249257 radio;
	final AudioItem item;

	Radio249257TrackInfoCallback(Radio249257 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.releaseTrackInfoWakeLock();
		radio.trackInfoTitle = item.title;
		// A null result gives the same blank artist, album and year as Radio249257EmptyTrackInfo.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.acquireTrackInfoWakeLock();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
