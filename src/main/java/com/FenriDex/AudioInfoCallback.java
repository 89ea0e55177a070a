/*
 * Fills the activity's track-info fields from a fetched TrackInfo, then swaps loading dialog 3 for
 * info dialog 2; the fields are set before bindTrackInfo and prepareInfoDialog so both read the
 * new values.
 */
package com.FenriDex;

final class AudioInfoCallback implements TrackInfoCallback {

	final AudioActivity activity;
	final AudioItem item;

	AudioInfoCallback(AudioActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		AudioActivity.resetTrackInfo(activity);
		activity.itemTitle = item.title;
		// A null result still opens the dialog, with only the item's title and URL and blank name,
		// artist and album.
		if (info != null) {
			activity.infoName = info.name;
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
		} else {
			activity.infoName = "";
			activity.infoArtist = "";
			activity.infoAlbum = "";
		}
		activity.infoExtra = "";
		activity.itemUrl = item.url;
		AudioActivity.bindTrackInfo(activity);
		activity.infoReady = true;
		AudioActivity.prepareInfoDialog(activity);
		activity.showDialog(2);
	}
}
