/*
 * Fills the activity's detail fields for one AudioItem from a track header. It then refreshes the
 * display, re-enables the track buttons and swaps dialog 3 for dialog 2.
 */
package com.FenriDex;

final class AudioItemTrackDetailsCallback implements TrackHeaderListener {

	final Shoutcastradio_1600787760_2c58360a3e outer;
	final AudioItem item;

	AudioItemTrackDetailsCallback(
			Shoutcastradio_1600787760_2c58360a3e activity, AudioItem item) {
		outer = activity;
		this.item = item;

	}

	@Override
	public final void onTrackHeader(TrackHeader trackHeader) {
		outer.removeDialog(3);
		outer.disableTrackButtons();
		outer.detailsTitle = item.title;
		if (trackHeader != null) {
			outer.detailsArtist = trackHeader.artist;
			outer.detailsSong = trackHeader.song;
			outer.detailsAlbum = trackHeader.album;
		} else {
			outer.detailsArtist = "";
			outer.detailsSong = "";
			outer.detailsAlbum = "";
		}
		outer.detailsComment = "";
		outer.detailsDescription = item.description;
		outer.updateTrackDisplay();
		outer.detailsReady = true;
		outer.enableTrackButtons();
		outer.showDialog(2);
	}
}
