/*
 * Passes the stream metadata loaded for its item to Radio249257.loadTrackMetadata and keeps the
 * HTML from some failed loads.
 */
package com.FenriDex;

final class Radio249257TrackLoadListener implements
		LiveStreamInfoTask.TrackLoadListener {
	final Radio249257 radio;
	final AudioItem item;

	Radio249257TrackLoadListener(Radio249257 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		radio.loadTrackMetadata(item, metadata);
	}

	@Override
	public final void onLoadStatus(String html, int status) {
		// Only statuses -3 and -1 store the HTML in lastBadHtml; every other status is ignored.
		if (status == -3 || status == -1) {
			radio.lastBadHtml = html;
		}
	}
}
