/*
 * Passes one AudioItem's TrackInfoLoader results to the activity. A result goes to
 * handleTrackDetails, while an error only stores its message for codes -3 and -1, and any other
 * code is ignored.
 */
package com.FenriDex;

final class AudioItemResultListener
		implements
			TrackInfoLoader.ResultListener {

	final Shoutcastradio_1600787760_2c58360a3e outer;
	final AudioItem item;

	AudioItemResultListener(
			Shoutcastradio_1600787760_2c58360a3e activity, AudioItem item) {
		outer = activity;
		this.item = item;

	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep their message
		if ((code == -3 || code == -1))
			outer.lastErrorMessage = message;
	}

	@Override
	public final void onResult(TrackInfo info) {
		outer.handleTrackDetails(this.item, info);

	}
}
