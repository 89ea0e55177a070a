/*
 * Fills the activity's track info fields from a loaded TrackInfo and the item, then shows dialog 2
 * after removing dialog 3. A null TrackInfo gives empty artist, album and year instead of failing,
 * so the dialog still opens with the title and description.
 */
package com.FenriDex;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
   final Radio249251 outer;

   final AudioItem audioItem;

   TrackInfoReadyCallback(Radio249251 radio, AudioItem item)
   {
      outer = radio;
      audioItem = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo)
   {
      outer.removeDialog(3);
      outer.abortLiveStreamLoadTasks();
      outer.trackInfoTitle = audioItem.title;
      if (trackInfo != null)
      {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
      }
      else
      {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = audioItem.description;
      outer.setTrackInfoText();
      outer.showingTrackInfo = true;
      outer.cancelStoreLastAlbumHTML();
      outer.showDialog(2);
   }
}
