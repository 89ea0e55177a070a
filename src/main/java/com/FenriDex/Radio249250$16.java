/*
 * Fills the track info fields of Radio249250 from a loaded TrackInfo and opens the track info
 * dialog for one audio item. Title and description always come from the item. Artist, album and
 * year come from the track, or become empty strings when it is null. Dialog 3 is removed and
 * dialog 2 is shown.
 */
package com.FenriDex;

// anonymous class in Radio249250
final class Radio249250$16
        implements TrackInfoCallback
{

    public final void onTrackInfoLoaded(TrackInfo track)
    {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;

        if (track != null)
        {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio249250 radio;
    final AudioItem item;

    Radio249250$16
            (Radio249250 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }
}
