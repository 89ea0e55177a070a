/*
 * Fills the radio screen's track info from a loaded TrackInfo and the item's own title and
 * description. It then refreshes the views and playback UI and replaces dialog 3 with dialog 2.
 */
package com.FenriDex;

final class Radio249262$16 implements TrackInfoCallback {
    final Radio249262 radio; final AudioItem item;
    
    Radio249262$16(Radio249262 radio249260, AudioItem audioitem) {
        super();
        radio = radio249260;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
       radio.removeDialog(3);
              radio.clearTrackInfo();
             radio. trackInfoTitle = item.title;
               // A null result still opens the dialog, with artist, album and year set to empty
               // strings rather than left null.
               if(trackinfo != null) {
                   radio.trackInfoArtist = trackinfo.artist;
                   radio.trackInfoAlbum = trackinfo.album;
                   radio.trackInfoYear = trackinfo.year;
                   } else {
                    radio.trackInfoArtist = "";
                    radio.trackInfoAlbum = "";
                    radio.trackInfoYear = "";
                   }
            radio.trackInfoShoutcast = "";
          radio. trackInfoDescription = item.description;
          radio.  updateTrackInfoViews();
          radio.showingTrackInfo = true;
          radio.updatePlaybackUi();
          radio.showDialog(2);
        
    }
}
