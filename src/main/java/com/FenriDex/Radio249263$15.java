/*
 * Forwards a track-info load result for one track to the activity: success shows the metadata, and
 * failure codes -3 or -1 record the bad page.
 */
package com.FenriDex;

final class Radio249263$15 implements LiveStreamInfoTask.TrackLoadListener {
	final Radio249263	radio;
	final AudioItem		item;

	Radio249263$15(Radio249263 radio, AudioItem track) {
		this.radio = radio;
		this.item = track;
	}

	@Override
	public final void onTrackLoaded(StreamMetadata sMeta) {
		radio.showTrackInfo(item, sMeta);
	}

	@Override
	public final void onTrackLoadFailed(String badPage, int code) {
		if (code == -3 || code == -1) {
			radio.lastBadPage = badPage;
		}
	}
}
