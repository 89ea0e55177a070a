/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.FenriDex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
   final Radio249251 outer;

   TrackInfoErrorRunnable(Radio249251 radio)
   {
      outer = radio;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
