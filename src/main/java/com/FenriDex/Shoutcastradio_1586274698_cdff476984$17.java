/*
 * Shows the track detail dialog without a lookup result: title and URL come from the captured
 * item, and all other fields are blank.
 */
package com.FenriDex;

final class Shoutcastradio_1586274698_cdff476984$17 implements Runnable {
    final Shoutcastradio_1586274698_cdff476984 activity;
    final AudioItem audioItem;

    Shoutcastradio_1586274698_cdff476984$17(Shoutcastradio_1586274698_cdff476984 activity, AudioItem item) {
        this.activity = activity;
        this.audioItem = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishTrackInfoLookup();
        // Unlike the callback in $16, prepareTrackDialog runs here before the detail fields are
        // set.
        this.activity.prepareTrackDialog();
        this.activity.detailTitle = this.audioItem.title;
        this.activity.detailArtist = "";
        this.activity.detailAlbum = "";
        this.activity.detailYear = "";
        this.activity.detailComment = "";
        this.activity.detailUrl = this.audioItem.url;
        this.activity.updateTrackDetails();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
