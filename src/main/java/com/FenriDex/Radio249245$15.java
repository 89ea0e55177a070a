/*
 * Passes a finished download for one audio item to the radio's handleDownloadResult, and on an
 * error stores the message in lastBadHtml only when the status is -3 or -1.
 */
package com.FenriDex;

final class Radio249245$15 implements DownloadHelper.ResultListener
{
	Radio249245$15(final Radio249245 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	final Radio249245 radio;
	final AudioItem item;

	@Override
	public final void onResult(final DownloadResult result)
	{
		radio.handleDownloadResult(item, result);
	}

	@Override
	public final void onError(String errorMessage, int status)
	{
		if (status == -3
			|| status == -1)
		{
			radio.lastBadHtml = errorMessage;
		}
	}
}
