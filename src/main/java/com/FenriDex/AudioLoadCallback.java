/*
 * Forwards loaded stream metadata to AudioActivity.handleStreamMetadata and records some load
 * errors on the activity.
 */
package com.FenriDex;

final class AudioLoadCallback implements StreamMetadataLoader.TrackLoadListener {

	final AudioActivity activity;
	final AudioItem item;

	AudioLoadCallback(AudioActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onLoaded(StreamMetadata stream) {
		AudioActivity.handleStreamMetadata(activity, item, stream);
	}
	@Override
	public final void onError(final String message, int code) {
		// Only codes -3 and -1 store the message; any other code is dropped with no effect.
		if (code == -3 || code == -1) {
			activity.errorMessage = message;
		}
	}
}
