/*
 * Runs when no track info is used. It removes dialog 3 and fills the info fields with the item's
 * title and URL, leaving the track details blank, then shows dialog 2.
 */
package com.FenriDex;

final class Shoutcastradio_1586274335_ac2a678c7a$17 implements Runnable {
    final Shoutcastradio_1586274335_ac2a678c7a activity;
    final AudioItem item;

    Shoutcastradio_1586274335_ac2a678c7a$17(Shoutcastradio_1586274335_ac2a678c7a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Shoutcastradio_1586274335_ac2a678c7a.access$5200(activity);
        // Unlike the track-info callback, access$5400 runs here before the fields are filled and
        // the flag is set.
        Shoutcastradio_1586274335_ac2a678c7a.access$5400(activity);

        activity.infoStationTitle = this.item.title;
        activity.infoArtist = "";
        activity.infoTitle = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoUrl = this.item.url;

        Shoutcastradio_1586274335_ac2a678c7a.access$5000(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
