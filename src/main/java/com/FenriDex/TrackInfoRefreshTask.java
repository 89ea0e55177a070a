package com.FenriDex;

final class TrackInfoRefreshTask implements Runnable
{
	private final Shoutcastradio_1600787842_9e2049a2c5 outer;
	private final AudioItem item;
	
	/**
	 * @param shoutcastradio_1600787842_9e2049a2c5 =
	 *            reference to parent activity
	 * @param audioItem
	 *            = the audio item whose info is being loaded
	 */
	TrackInfoRefreshTask(Shoutcastradio_1600787842_9e2049a2c5 shoutcastradio_1600787842_9e2049a2c5,
			AudioItem audioItem) {
		outer = shoutcastradio_1600787842_9e2049a2c5;
		item = audioItem;
	}
	
	@Override
	public final void run()
    {
    	outer.removeDialog(3);
    	outer.stopTrackInfoLoading();
    	/*
    	 * Show the audio item without any track details
    	 */
        outer.infoItemTitle = item.title;
        outer.infoArtist = "";
        outer.infoSongTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoItemDescription = item.description;
        // The fields are filled as for a missing track info; the text and trackInfoReady are set
        // before the views are updated and showDialog() runs, since both read them.
        outer.prepareTrackInfoText();
        // used in the track info dialogue
        outer.trackInfoReady = true;
        Shoutcastradio_1600787842_9e2049a2c5.updateTrackInfoViews(outer);
        outer.showDialog(2);
    }
}
