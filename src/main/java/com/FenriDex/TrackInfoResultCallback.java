/*
 * Once track info is loaded, closes dialog 3, stops the activity's track info loading, copies the
 * item's title and description and the track's artist, song title and album into the activity's
 * fields, then shows dialog 2.
 */
package com.FenriDex;

/**
 * Fills in the track info dialog fields once the track info is loaded and
 * shows the dialog.
 */
final class TrackInfoResultCallback implements TrackInfoCallback {
    final Shoutcastradio_1600787842_9e2049a2c5 outer;
    final AudioItem item;

    TrackInfoResultCallback(
            Shoutcastradio_1600787842_9e2049a2c5 shoutcastradio_1600787842_9e2049a2c5,
            AudioItem audioItem) {
        outer = shoutcastradio_1600787842_9e2049a2c5;
        item = audioItem;
    }
    
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
    	outer.removeDialog(3);
    	outer.stopTrackInfoLoading();
        outer.infoItemTitle = item.title;
        // A null track info still reaches the dialog, with empty artist, song title and album, so
        // only the item's own title and description show.
        if (null != trackInfo) {
        	outer.infoArtist = trackInfo.artist;
        	outer.infoSongTitle = trackInfo.title;
        	outer.infoAlbum = trackInfo.album;
        } else {
        	outer.infoArtist = "";
        	outer.infoSongTitle = "";
        	outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        outer.prepareTrackInfoText();
        // used in the track info dialogue
        outer.trackInfoReady = true;
        Shoutcastradio_1600787842_9e2049a2c5.updateTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
