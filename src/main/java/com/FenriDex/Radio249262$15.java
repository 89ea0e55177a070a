/*
 * Passes stream metadata for one audio item on to the radio screen. On error codes -3 or -1 it
 * keeps the returned HTML in lastBadHtml, and it ignores other codes.
 */
package com.FenriDex;

final class Radio249262$15 implements StreamMetadataFetcher.TrackLoadListener {
    final Radio249262 radio; final AudioItem item;
    
    Radio249262$15(Radio249262 radio249260, AudioItem audioitem) {
        super();
        radio = radio249260;
        item = audioitem;
    }
    
    @Override
    public final void onResult(StreamMetadata streammetadata) {
            radio.showTrackInfo(item, streammetadata);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        if(errorCode == -3 || errorCode == -1)
           radio.lastBadHtml = html;
    }
}
