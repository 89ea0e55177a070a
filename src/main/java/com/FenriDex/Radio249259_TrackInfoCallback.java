package com.FenriDex;

/**
 * Fills the track info dialog from a lookup result; title and description always come from the
 * audio item, not the lookup.
 */
final class Radio249259_TrackInfoCallback implements TrackInfoCallback
{
	private final Radio249259 mainInstance;
	final AudioItem audioItem;

	Radio249259_TrackInfoCallback(Radio249259 mainInstance, AudioItem audioItem) 
	{
		this.mainInstance = mainInstance;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// - Remove progress dialog!
		this.mainInstance.removeDialog(3);
		// - Hide old info, to force recalculation of dimensions!
		this.mainInstance.hideTrackInfo();
		// - Show new info!
		this.mainInstance.trackInfoTitle = this.audioItem.title;
		// A null result blanks artist, album and year so values from the previous track are not
		// shown.
		if (trackInfo != null)
		{
			this.mainInstance.trackInfoArtist = trackInfo.artist;
			this.mainInstance.trackInfoAlbum = trackInfo.album;
			this.mainInstance.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.mainInstance.trackInfoArtist = "";
			this.mainInstance.trackInfoAlbum = "";
			this.mainInstance.trackInfoYear = "";
		}
		this.mainInstance.trackInfoShoutcast = "";
		this.mainInstance.trackInfoDescription = this.audioItem.description;
		// All fields must be set before binding, and binding comes before prepareTrackInfo sizes
		// the text area and the dialog is shown.
		this.mainInstance.bindTrackInfo();
		// - show new info
		this.mainInstance.showingTrackInfo = true;
		// Prepare size of curved text area!
		this.mainInstance.prepareTrackInfo();
		// - Show dialog Track Info!
		this.mainInstance.showDialog(2);
	}
}
