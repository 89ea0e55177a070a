/*
 * Forwards stream metadata for the captured audio item to the activity, and keeps the status
 * message only for codes -3 and -1.
 */
package com.FenriDex;

final class Shoutcastradio_1586274698_cdff476984$15 implements StreamMetadataFetcher.TrackLoadListener {
    final Shoutcastradio_1586274698_cdff476984 activity;
    final AudioItem audioItem;

    Shoutcastradio_1586274698_cdff476984$15(Shoutcastradio_1586274698_cdff476984 activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.activity.showStreamMetadata(this.audioItem, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Any other code leaves lastStreamMessage unchanged.
        if ((code == -3) || (code == -1))
            this.activity.lastStreamMessage = message;
    }
}
