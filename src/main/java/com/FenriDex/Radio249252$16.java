/*
 * Callback that, once track info arrives for an item, removes dialog 3, fills the radio's
 * track-info fields from the item and the result, and then shows dialog 2.
 */
package com.FenriDex;

final class Radio249252$16 implements TrackInfoCallback {
    final Radio249252 radio;
    final AudioItem item;

    Radio249252$16(Radio249252 radio2, AudioItem audioitem) {
        radio = radio2;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio249252.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked instead of
        // kept from an earlier track.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio249252.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio249252.access$5400(radio);
        radio.showDialog(2);
    }
}
