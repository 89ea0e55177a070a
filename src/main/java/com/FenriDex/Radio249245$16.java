/*
 * Takes a track-info lookup result for one item: it closes dialog 3, stops the lookup, fills the
 * radio's fields from the item and the result, with blank artist, album and year when the result
 * is null, then refreshes and shows dialog 2.
 */
package com.FenriDex;

final class Radio249245$16 implements TrackInfoCallback
{
	Radio249245$16(final Radio249245 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio249245 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);

		radio.stopTrackInfoLookup();

		radio.trackInfoTitle = item.title;

		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.updateTrackButtons();
		radio.showDialog(2);
	}
}
