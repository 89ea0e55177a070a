/*
 * Receives the outcome of a stream-info lookup for one audio item. A result is passed on to the
 * activity together with that item, and a failure can only record a message.
 */
package com.FenriDex;

final class Shoutcastradio_1586274335_ac2a678c7a$15 implements LiveStreamInfoTask.TrackLoadListener {
    final Shoutcastradio_1586274335_ac2a678c7a activity;
    final AudioItem item;

    Shoutcastradio_1586274335_ac2a678c7a$15(Shoutcastradio_1586274335_ac2a678c7a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFailure(final String message, int code) {
        // Only the messages of these two codes are kept
        if (code == -3 || code == -1) {
            // Any other failure code leaves the earlier streamErrorMessage unchanged.
            activity.streamErrorMessage = message;
        }
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {

        Shoutcastradio_1586274335_ac2a678c7a.access$3100(activity, this.item, metadata);

    }
}
