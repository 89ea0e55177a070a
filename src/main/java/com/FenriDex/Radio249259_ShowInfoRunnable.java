package com.FenriDex;

/**
 * Shows only the item's own title and description with the lookup fields blank; its dialog calls
 * must run on the UI thread.
 */
final class Radio249259_ShowInfoRunnable implements Runnable
{
	private final Radio249259 mainInstance;
	final AudioItem audioItem;
	
	Radio249259_ShowInfoRunnable(Radio249259 mainInstance, AudioItem audioItem)
	{
		this.mainInstance = mainInstance;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		// - remove progress dialog, if needed
		this.mainInstance.removeDialog(3);
		// - hide old info, to force recalculation of dimensions
		this.mainInstance.hideTrackInfo();
		// - show new info
		this.mainInstance.trackInfoTitle = this.audioItem.title;
		this.mainInstance.trackInfoArtist = "";
		this.mainInstance.trackInfoAlbum = "";
		this.mainInstance.trackInfoYear = "";
		this.mainInstance.trackInfoShoutcast = "";
		this.mainInstance.trackInfoDescription = this.audioItem.description;
		this.mainInstance.bindTrackInfo();
		// - show new info
		this.mainInstance.showingTrackInfo = true;
		// Prepare size of curved text area!
		this.mainInstance.prepareTrackInfo();
		// - show updated dialog
		this.mainInstance.showDialog(2);
	}
}
