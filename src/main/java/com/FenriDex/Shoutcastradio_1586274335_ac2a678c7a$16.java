/*
 * Fills the activity's info fields for one audio item from a track-info lookup. It removes dialog
 * 3, sets the fields and flag, then shows dialog 2.
 */
package com.FenriDex;

final class Shoutcastradio_1586274335_ac2a678c7a$16 implements TrackInfoCallback {
    final Shoutcastradio_1586274335_ac2a678c7a activity;
    final AudioItem item;

    Shoutcastradio_1586274335_ac2a678c7a$16(Shoutcastradio_1586274335_ac2a678c7a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Shoutcastradio_1586274335_ac2a678c7a.access$5200(activity);

        activity.infoStationTitle = this.item.title;

        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoTitle = trackInfo.title;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoArtist = "";
            activity.infoTitle = "";
            activity.infoAlbum = "";
        }
        // The comment is always blanked and the URL always comes from the item, whatever the
        // lookup returned.
        activity.infoComment = "";
        activity.infoUrl = this.item.url;

        Shoutcastradio_1586274335_ac2a678c7a.access$5000(activity);
        activity.trackInfoShown = true;
        Shoutcastradio_1586274335_ac2a678c7a.access$5400(activity);
        activity.showDialog(2);
    }
}
