/*
 * Passes a finished download's result for one track to the radio's showTrackInfo. On error, it
 * keeps the returned HTML in the radio only for reason codes -3 and -1 and ignores the others.
 */
package com.FenriDex;

final class TrackDownloadListener implements DownloadHelper.ResultListener {
    final Radio249254 radio;
    final AudioItem track;

    TrackDownloadListener(Radio249254 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onResult(DownloadResult result) {
        radio.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String badHtml, int reason) {
        if (reason == -3 || reason == -1) {
            radio.lastBadHtml = badHtml;
        }
    }
}
