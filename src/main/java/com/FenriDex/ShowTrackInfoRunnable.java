/*
 * Opens the track info dialog for an item using only its title and description, blanking artist,
 * album, year and Shoutcast; it first removes dialog 3 and stops pending live-stream loads and
 * album HTML storing.
 */
package com.FenriDex;

final class ShowTrackInfoRunnable implements Runnable
{
   final Radio249251 outer;

   final AudioItem audioItem;

   ShowTrackInfoRunnable(Radio249251 radio, AudioItem item)
   {
      outer = radio;
      audioItem = item;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      outer.abortLiveStreamLoadTasks();
      outer.cancelStoreLastAlbumHTML();
      outer.trackInfoTitle = audioItem.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = audioItem.description;
      outer.setTrackInfoText();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
