/*
 * Receives the result of a track metadata load for one audio item on behalf of Radio249250. A
 * successful load hands the metadata and the item to showTrackInfo. Error types -1 and -3 leave
 * the error text in lastBadHtml, and other types are ignored.
 */
package com.FenriDex;

// anonymous class in Radio249250
final class Radio249250$15
        implements StreamMetadataLoader.TrackLoadListener
{

    public final void onTrackLoaded(StreamMetadata streamMetadata)
    {
        radio.showTrackInfo(item, streamMetadata);
    }

    public final void onTrackLoadError(String t, int errorType)
    {
        switch (errorType)
        {
        case -1:
            radio.lastBadHtml = t;
            // fall through
        case -3:
            radio.lastBadHtml = t;
            // fall through
        default:

        }
    }

    final Radio249250 radio;
    final AudioItem item;

    Radio249250$15
            (Radio249250 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }
}
