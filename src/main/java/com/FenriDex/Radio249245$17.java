/*
 * Closes dialog 3, stops the track-info lookup and shows dialog 2 with only the item's title and
 * description, leaving the artist, album, year and shoutcast fields blank.
 */
package com.FenriDex;

final class Radio249245$17 implements Runnable
{
	Radio249245$17(final Radio249245 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio249245 radio;
	final AudioItem item;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.stopTrackInfoLookup();

		radio.updateTrackButtons();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
