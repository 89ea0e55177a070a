/*
 * Shows the info dialog for an AudioItem without track info. It removes dialog 3, sets the title
 * and description from the item, blanks artist, album, genre and comment, sets infoDialogRequested
 * and shows dialog 2.
 */
package com.FenriDex;

final class TrackInfoLoadedRunnable implements Runnable
{
  TrackInfoLoadedRunnable(Shoutcastradio_1586274509_772acf30d2 parent, AudioItem item)
  {
    this.activity = parent;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Shoutcastradio_1586274509_772acf30d2.access$5200(activity);
    Shoutcastradio_1586274509_772acf30d2.access$5400(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    Shoutcastradio_1586274509_772acf30d2.access$5000(activity);
    activity.infoDialogRequested = true;
    activity.showDialog(2);
  }
  
  private final AudioItem item;
  private final Shoutcastradio_1586274509_772acf30d2 activity;
}
