/*
 * Callback that fills the owner's track-info fields once lookup ends. Title and description always
 * come from the item, and artist, album and year come from the TrackInfo. It refreshes the fields
 * before showing dialog 2, so the dialog shows the new values.
 */
package com.FenriDex;

final class Radio249260TrackInfoCallback implements TrackInfoCallback {

    private final Radio249260 owner;
    private final AudioItem item;

    Radio249260TrackInfoCallback(Radio249260 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo, for example when no info was found, blanks these three fields instead
        // of failing.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.finishTrackInfoRequest();
        owner.showDialog(2);
    }
}
