/*
 * Hands loaded stream metadata for its item to the activity; on error codes -1 or -3 it keeps the
 * returned HTML in lastBadHtml, and other errors are ignored.
 */
package com.FenriDex;

final class TrackInfoDownloadListener implements LiveStreamInfoTask.TrackLoadListener
{
   final Radio249251 outer;

   final AudioItem audioItem;

   TrackInfoDownloadListener(Radio249251 radio, AudioItem item)
   {
      outer = radio;
      audioItem = item;
   }

   @Override
   public final void onMetadataLoaded(StreamMetadata metadata)
   {
      outer.updateTrackInfo(audioItem, metadata);
   }

   @Override
   public final void onLoadError(String html, int code)
   {
      if (code == -3 || code == -1)
      {
         outer.lastBadHtml = html;
      }
   }
}
