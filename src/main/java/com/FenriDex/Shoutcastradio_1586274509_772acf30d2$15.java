/*
 * Listener for one AudioItem's stream metadata load. Loaded metadata is passed with the item to
 * access$3100 on the activity, and an error code of -3 or -1 records the item name in the
 * activity's failedItemName; other codes are ignored.
 */
package com.FenriDex;

final class Shoutcastradio_1586274509_772acf30d2_TrackLoadCallback
  implements StreamMetadataLoader.TrackLoadListener
{
  Shoutcastradio_1586274509_772acf30d2_TrackLoadCallback(Shoutcastradio_1586274509_772acf30d2 parent, AudioItem item)
  {
    this.activity = parent;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(StreamMetadata md)
  {
    Shoutcastradio_1586274509_772acf30d2.access$3100(activity, item, md);
  }
  
  @Override
  public final void onItemLoadError(String itemName, int errCode)
  {
    if ((errCode == -3) || (errCode == -1)) {
      activity.failedItemName = itemName;
    }
  }

  private final Shoutcastradio_1586274509_772acf30d2 activity;
  private final AudioItem item;
}
