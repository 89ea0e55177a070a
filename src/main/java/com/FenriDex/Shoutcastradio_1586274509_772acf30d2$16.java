/*
 * Fills the activity's info fields for one AudioItem when track info arrives, then shows dialog 2
 * after removing dialog 3. Title and description come from the item; artist, album and genre come
 * from ti, or are set empty when ti is null. The comment field is always cleared.
 */
package com.FenriDex;

final class PlaylistInfoCallback implements TrackInfoCallback
{
  PlaylistInfoCallback(Shoutcastradio_1586274509_772acf30d2 parent, AudioItem item)
  {
    this.activity = parent;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    activity.removeDialog(3);
    Shoutcastradio_1586274509_772acf30d2.access$5200(activity);
    activity.infoTitle = item.title;
    if (ti != null)
    {
      activity.infoArtist = ti.artist;
      activity.infoAlbum = ti.album;
      activity.infoGenre = ti.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Shoutcastradio_1586274509_772acf30d2.access$5000(activity);
    // The flag is set before access$5400 runs, unlike TrackInfoLoadedRunnable, which calls
    // access$5400 before setting any field.
    activity.infoDialogRequested = true;
    Shoutcastradio_1586274509_772acf30d2.access$5400(activity);
    activity.showDialog(2);
  }

  private final AudioItem item;
  private final Shoutcastradio_1586274509_772acf30d2 activity;
}
