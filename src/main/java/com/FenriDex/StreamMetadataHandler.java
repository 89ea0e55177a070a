/*
 * Receives live stream results for one AudioItem: metadata is passed with that item to the
 * activity through access$3100, and an error with code -3 or -1 stores its message in the
 * activity's streamError.
 */
package com.FenriDex;

final class StreamMetadataHandler
    implements LiveStreamInfoTask.TrackLoadListener
{

    final Shoutcastradio_1586274372_1393bdce52 activity;
    final AudioItem item;

    StreamMetadataHandler(Shoutcastradio_1586274372_1393bdce52 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Shoutcastradio_1586274372_1393bdce52.access$3100(activity, item, streammetadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Any other error code is ignored and leaves streamError unchanged.
        if (code == -3 || code == -1)
        {
            activity.streamError = message;
        }
    }
}
