/*
 * Fills the radio's track-info fields from fetched info and shows them. It removes dialog 3,
 * resets the fields, and takes title and description from the track and artist, album and year
 * from the info. It then clears the shoutcast field, refreshes the views, and prepares and shows
 * dialog 2.
 */
package com.FenriDex;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio249254 radio;
    final AudioItem track;

    TrackInfoLoadedCallback(Radio249254 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = track.title;
        // A null info leaves artist, album and year empty, so the dialog still opens with the
        // track's own title and description.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
