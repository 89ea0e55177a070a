/*
 * Runnable that fills the owner's track-info fields from the item's title and description alone,
 * blanking artist, album, year and shoutcast. It closes dialog 3 and progress, refreshes, then
 * shows dialog 2.
 */
package com.FenriDex;

final class Radio249260ShowInfoRunnable implements Runnable {

    final Radio249260 owner;
    final AudioItem item;

    Radio249260ShowInfoRunnable(Radio249260 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideProgress();
        owner.finishTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
