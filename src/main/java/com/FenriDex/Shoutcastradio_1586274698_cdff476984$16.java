/*
 * Ends a track-info lookup by filling the activity's detail fields for the captured item and
 * showing dialog 2.
 */
package com.FenriDex;

final class Shoutcastradio_1586274698_cdff476984$16 implements TrackInfoCallback {
    final Shoutcastradio_1586274698_cdff476984 activity;
    final AudioItem audioItem;

    Shoutcastradio_1586274698_cdff476984$16(Shoutcastradio_1586274698_cdff476984 activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The lookup bookkeeping is closed first; trackInfoShown is set only after
        // updateTrackDetails has run.
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLookup();
        this.activity.detailTitle = this.audioItem.title;
        // A null result still shows the dialog, with blank artist, album and year; title and URL
        // always come from the audio item.
        if (trackInfo != null) {
            this.activity.detailArtist = trackInfo.artist;
            this.activity.detailAlbum = trackInfo.album;
            this.activity.detailYear = trackInfo.year;
        } else {
            this.activity.detailArtist = "";
            this.activity.detailAlbum = "";
            this.activity.detailYear = "";
        }
        this.activity.detailComment = "";
        this.activity.detailUrl = this.audioItem.url;
        this.activity.updateTrackDetails();
        this.activity.trackInfoShown = true;
        this.activity.prepareTrackDialog();
        this.activity.showDialog(2);
    }
}
