/*
 * Fills Radio249261's track-info fields from the AudioItem and a loaded TrackInfo, then replaces
 * dialog 3 with dialog 2; the title and description always come from the item.
 */
package com.FenriDex;

final class Radio249261$16 implements TrackInfoCallback
{
	final Radio249261 radio;
	final AudioItem item;
    
    Radio249261$16(Radio249261 paramRadio, AudioItem paramItem)
    {
		radio = paramRadio;
		item = paramItem;
    }
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo == null)
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
	    }
        else 
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
	        radio.trackInfoYear = trackInfo.year;
	    }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);
    }
}
