/*
 * Runnable that shows dialog 2 for an item without fetched track info: only the title and
 * description come from the item, and every other track-info field is blanked.
 */
package com.FenriDex;

final class Radio249252$17 implements Runnable {

    final Radio249252 radio;
    final AudioItem item;

    Radio249252$17(Radio249252 radio2, AudioItem audioitem) {
        radio = radio2;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio249252.access$5200(radio);
        Radio249252.access$5400(radio);
        radio.trackInfoTitle = item.title;
        // Empty strings clear values that a previously shown track left behind.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249252.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
