/*
 * Download listener for one item: it passes results to the owner's handleDownloadResult and stores
 * the bad HTML on the owner only for error codes -3 and -1.
 */
package com.FenriDex;

final class Radio249260ResultListener implements DownloadHelper.ResultListener {

    final Radio249260 owner;
    final AudioItem item;

    Radio249260ResultListener(Radio249260 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.handleDownloadResult(item, result);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = badHtml;
    }
}
