package com.FenriDex;

/**
 * {@link Runnable} for displaying basic track info.
 */
final class Shoutcastradio_1600787805_5f84ad087c$17 implements Runnable {
	final Shoutcastradio_1600787805_5f84ad087c activity;
	private final AudioItem item;

	Shoutcastradio_1600787805_5f84ad087c$17(Shoutcastradio_1600787805_5f84ad087c activity, AudioItem audioItem) {
		this.activity = activity;
		item = audioItem;
	}

	/**
	 * Displays basic track info.
	 */
	@Override
	public final void run() {
		// Remove the dialog
		activity.removeDialog(3);
		// Old values are cleared first. Only the title and description come from the item.
		activity.clearTrackInfo();
		activity.refreshTrackDialog();
		activity.trackTitle = item.title;
		// With no metadata, these fields are always empty strings.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		// The views are filled before dialog 2 is shown.
		activity.updateTrackInfoViews();
		activity.trackInfoShown = true;
		// Show the dialog
		activity.showDialog(2);
	}
}
