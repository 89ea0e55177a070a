package com.FenriDex;

/**
 * {@link StreamMetadataLoader.TrackLoadListener} for managing "now playing" information.
 */
final class Shoutcastradio_1600787805_5f84ad087c$15 implements StreamMetadataLoader.TrackLoadListener {
	/**
	 * Callbacks update this activity directly.
	 */
	final Shoutcastradio_1600787805_5f84ad087c activity;
	private final AudioItem item;

	Shoutcastradio_1600787805_5f84ad087c$15(Shoutcastradio_1600787805_5f84ad087c activity, AudioItem audioItem) {
		this.activity = activity;
		// Captured when the listener is created, so results always apply to this item.
		item = audioItem;
	}

	/**
	 * Updates the track name/info fields.
	 * 
	 * @param metadata The {@link StreamMetadata} object containing the track status.
	 */
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
		activity.updateTrackInfo(item, metadata);
	}

	/**
	 * Remembers the URL that failed if the error status is <b>-3</b> or <b>-1</b>.
	 * 
	 * @param url The URL that caused the failure.
	 * @param errorStatus The error status.
	 */
	@Override
	public final void onError(String url, int errorStatus) {
		// Only error statuses -3 and -1 record the URL. All other codes are ignored.
		if (errorStatus != -3 && errorStatus != -1) {
			return;
		}
		// Overwrites any URL recorded earlier.
		activity.failedUrl = url;
	}
}
