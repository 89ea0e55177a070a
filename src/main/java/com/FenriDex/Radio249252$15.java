/*
 * Listener tied to one radio and one audio item; a successful load passes the metadata along with
 * both of them to Radio249252.access$3100.
 */
package com.FenriDex;

final class Radio249252$15 implements LiveStreamInfoTask.TrackLoadListener {

        final Radio249252 radio;
        final AudioItem item;
    
        Radio249252$15(Radio249252 radio2, AudioItem audioitem) {
                radio = radio2;
                item = audioitem;
        }

        @Override
        public final void onLoaded(StreamMetadata streammetadata) 
        { 
            Radio249252.access$3100(radio, item, streammetadata);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -3 and -1 keep the error text; other codes leave lastBadHtml unchanged.
            if (i == -3 || i == -1)
                radio.lastBadHtml = s;
        }
    }
