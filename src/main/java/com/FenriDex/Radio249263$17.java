/*
 * Shows dialog 2 for one track with only its title and description, blanking artist, album, year
 * and Shoutcast fields; unlike the callback in Radio249263$16, prepareTrackInfo runs before the
 * fields are filled.
 */
package com.FenriDex;

final class Radio249263$17 implements Runnable {
	final Radio249263	radio;
	final AudioItem		item;

	Radio249263$17(Radio249263 radio, AudioItem track) {
		this.radio = radio;
		this.item = track;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfo();

		// Always at least the name of the track will be shown.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
