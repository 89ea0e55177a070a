/*
 * Passes the result of a stream metadata lookup for one audio item to the enclosing screen, and on
 * failure keeps the message only for two status codes.
 */
package com.FenriDex;

final class Shoutcastradio_1586274536_f63a7aed1d$15 implements LiveStreamInfoTask.TrackLoadListener {
  final Shoutcastradio_1586274536_f63a7aed1d this$0;
  final AudioItem item;

  Shoutcastradio_1586274536_f63a7aed1d$15(Shoutcastradio_1586274536_f63a7aed1d this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata result) {
    Shoutcastradio_1586274536_f63a7aed1d.access$3100(this$0, item, result);
  }

  @Override
  public final void onLoadFailed(String result, int statusCode) {
    // Only codes -3 and -1 store the message in lastStreamError; any other failure is dropped.
    if (statusCode == -3 || statusCode == -1) {
      this$0.lastStreamError = result;
    }
  }
}
