/*
 * Fills the activity's track-info fields for one track and shows dialog 2, taking title and
 * description from the track and artist, album and year from the result.
 */
package com.FenriDex;

final class Radio249263$16 implements TrackInfoCallback {
	final Radio249263	radio;
	final AudioItem		item;

	Radio249263$16(Radio249263 radio, AudioItem track) {
		this.radio = radio;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Always at least the name of the track will be shown.
		radio.trackInfoTitle = item.title;
		// A null result blanks these fields, so nothing from an earlier track remains.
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
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
	
}
