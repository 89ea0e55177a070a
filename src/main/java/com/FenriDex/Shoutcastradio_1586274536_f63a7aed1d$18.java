/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.FenriDex;

import android.widget.Toast;

final class Shoutcastradio_1586274536_f63a7aed1d$18 implements Runnable {
  final Shoutcastradio_1586274536_f63a7aed1d this$0;

  Shoutcastradio_1586274536_f63a7aed1d$18(Shoutcastradio_1586274536_f63a7aed1d this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
