package com.FenriDex;

/**
 * Our load listener for completion of track load information.
 */
final class TrackLoadCallback implements LiveStreamInfoTask.TrackLoadListener {
    final Shoutcastradio_1600787842_9e2049a2c5 outer;
    final AudioItem item;

    /**
     * @param shoutcastradio_1600787842_9e2049a2c5 =
     *            reference to parent activity
     * @param audioItem
     *            = the audio item whose info is being loaded
     */
    TrackLoadCallback(
            Shoutcastradio_1600787842_9e2049a2c5 shoutcastradio_1600787842_9e2049a2c5,
            AudioItem audioItem) {
        outer = shoutcastradio_1600787842_9e2049a2c5;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        // hand the loaded metadata to the activity
        outer.onStreamMetadata(item, metadata);
    }

    @Override
    public final void onLoadError(String message, int responseCode) {
        // Only response codes -3 and -1 store the message; other codes leave the previous
        // streamErrorMessage unchanged.
        if (-3 == responseCode || -1 == responseCode) {
            // remember the error message for these response codes
            outer.streamErrorMessage = message;
        }
    }
}
