package com.FenriDex;

final class AudioDialogRunnable implements Runnable {

	final AudioActivity activity;
	final AudioItem item;

	AudioDialogRunnable(AudioActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	/**
	 * Shows the same dialog as AudioInfoCallback but with only title and URL,
	 * prepared after the fields are filled.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioActivity.resetTrackInfo(activity);
		activity.itemTitle = item.title;
		activity.infoName = "";
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoExtra = "";
		activity.itemUrl = item.url;
		AudioActivity.bindTrackInfo(activity);
		activity.infoReady = true;
		AudioActivity.prepareInfoDialog(activity);
		activity.showDialog(2);
	}
}
