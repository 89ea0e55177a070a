package com.FenriDex;

import android.widget.Toast;

/**
 * Removes the activity's dialog 3 and shows a toast that the track info could not be got.
 */
final class Shoutcastradio_1586274509_772acf30d2_TrackInfoErrorRunnable implements Runnable
{
  Shoutcastradio_1586274509_772acf30d2_TrackInfoErrorRunnable(Shoutcastradio_1586274509_772acf30d2 parent)
  {
    this.activity = parent;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
  
  private final Shoutcastradio_1586274509_772acf30d2 activity;
}
