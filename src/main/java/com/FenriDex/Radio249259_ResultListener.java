/*
 * Passes download callbacks to a Radio249259 instance: onResult hands showTrackInfo the result
 * together with the audio item fixed at construction, while onResponse writes the raw text into
 * lastBadHtml only for result codes -3 and -1, replacing any earlier value.
 */
package com.FenriDex;

final class Radio249259_ResultListener implements DownloadHelper.ResultListener
{
	final Radio249259 mainInstance;
	final AudioItem audioItem;
	
	Radio249259_ResultListener(Radio249259 mainInstance, AudioItem audioItem)
	{
		this.mainInstance = mainInstance;
		this.audioItem = audioItem;
	}
	
	@Override
	public void onResult(DownloadResult downloadResult)
	{
		this.mainInstance.showTrackInfo(audioItem, downloadResult);
	}
	
	@Override
	public void onResponse(String downloadedText, int resultCode)
	{
		// Keep the text of a failed or invalid response
		if (resultCode == -3 || resultCode == -1)
			this.mainInstance.lastBadHtml = downloadedText;
	}
}
