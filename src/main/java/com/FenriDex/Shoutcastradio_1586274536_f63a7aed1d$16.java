/*
 * Fills the enclosing screen's info fields from a track info lookup for one audio item, then
 * replaces dialog 3 with dialog 2.
 */
package com.FenriDex;

final class Shoutcastradio_1586274536_f63a7aed1d$16 implements TrackInfoCallback {
  final Shoutcastradio_1586274536_f63a7aed1d this$0;
  final AudioItem item;

  Shoutcastradio_1586274536_f63a7aed1d$16(Shoutcastradio_1586274536_f63a7aed1d this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo result) {
    this$0.removeDialog(3);
    Shoutcastradio_1586274536_f63a7aed1d.access$5200(this$0);
    this$0.infoItemTitle = item.title;
    // A null result sets artist, title and album to empty strings, so values from an earlier item
    // do not remain.
    if (result != null) {
      this$0.infoArtist = result.artist;
      this$0.infoTrackTitle = result.title;
      this$0.infoAlbum = result.album;
    } else {
      this$0.infoArtist = "";
      this$0.infoTrackTitle = "";
      this$0.infoAlbum = "";
    }
    this$0.infoComment = "";
    this$0.infoUrl = item.url;
    Shoutcastradio_1586274536_f63a7aed1d.access$5000(this$0);
    // The ready flag is set only after every info field is written and before dialog 2 is shown.
    this$0.infoDialogReady = true;
    Shoutcastradio_1586274536_f63a7aed1d.access$5400(this$0);
    this$0.showDialog(2);
  }
}
