/*
 * Receives live-stream lookup results for one AudioItem and passes metadata to
 * Radio249261.showTrackInfo; for error codes -3 and -1 it keeps the returned HTML in lastBadHtml
 * and ignores every other code.
 */
package com.FenriDex;

final class Radio249261$15 implements LiveStreamInfoTask.TrackLoadListener {
    final Radio249261 radio;
    final AudioItem item;
    
    Radio249261$15(Radio249261 paramRadio, AudioItem paramItem)
    {
        super();
		radio = paramRadio;
		item = paramItem;
    }
    
    @Override
    public final void onResult(StreamMetadata streamMetadata)
    {
        radio.showTrackInfo(item, streamMetadata);
    }
    
    @Override
    public final void onError(String htmlContents, int responseCode)
    {
        if ((responseCode == -3) || (responseCode == -1)) {
            radio.lastBadHtml = htmlContents;
        }
    }
}
