/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description, leaving artist,
 * album, year and the Shoutcast field empty.
 */
package com.FenriDex;

final class Radio249261$17
implements Runnable
{
	final Radio249261 radio;
    final AudioItem item;

    Radio249261$17(Radio249261 paramRadio, AudioItem paramItem)
    {
		radio = paramRadio;
		item = paramItem;
    }
    
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike the TrackInfoCallback path, prepareTrackInfo runs before the fields are filled
        // here.
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
