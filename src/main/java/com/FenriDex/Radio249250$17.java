/*
 * Shows the track info dialog for an audio item without any looked-up details. It removes dialog 3
 * and takes the title and description from the item. It then clears the artist, album, year and
 * Shoutcast fields and shows dialog 2.
 */
package com.FenriDex;

// anonymous class in Radio249250
final class Radio249250$17
        implements Runnable
{

    public final void run()
    {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio249250 radio;
    final AudioItem item;

    Radio249250$17
            (Radio249250 radio1, AudioItem audioitem)
    {
        super();
        radio = radio1;
        item = audioitem;
    }
}
