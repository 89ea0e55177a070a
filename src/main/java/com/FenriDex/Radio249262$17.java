/*
 * Removes dialog 3 and resets the track info, then fills in only the item's title and description.
 * Artist, album, year and the Shoutcast field are left as empty strings before dialog 2 is shown.
 */
package com.FenriDex;

final class Radio249262$17 implements Runnable {
    final Radio249262 radio; final AudioItem item;
    
    Radio249262$17(Radio249262 radio249260, AudioItem audioitem) {
        super();
        radio = radio249260;
        item = audioitem;
    }
    
    @Override
    public final void run() {
            radio.removeDialog(3);
            radio.clearTrackInfo();
            radio.updatePlaybackUi();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        
    }
}
