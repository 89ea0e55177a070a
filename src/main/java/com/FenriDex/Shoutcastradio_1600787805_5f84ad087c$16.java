package com.FenriDex;

/**
 * {@link TrackInfoCallback} for showing the retrieved track information.
 */
final class Shoutcastradio_1600787805_5f84ad087c$16 implements TrackInfoCallback {
	final Shoutcastradio_1600787805_5f84ad087c activity;
	private final AudioItem item;

	Shoutcastradio_1600787805_5f84ad087c$16(Shoutcastradio_1600787805_5f84ad087c activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	/**
	 * Sets up the track info fields and shows the track info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Remove the dialog
		activity.removeDialog(3);
		// Cleared first so the values set below are not wiped.
		activity.clearTrackInfo();
		activity.trackTitle = item.title;
		// With no info, the fields become empty strings rather than null.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		// The comment field is always blank here, even when info is present.
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		// Views are updated before the dialog is refreshed and shown.
		activity.trackInfoShown = true;
		activity.refreshTrackDialog();
		// Show the track info dialog
		activity.showDialog(2);
	}
}
