package com.FenriDex;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL; the answer goes to an AssetInfoTask's callback.
 */
public class HttpTrackInfoTask extends AssetInfoTask
{
	public HttpTrackInfoTask(AssetInfoTask.AssetInfoTaskCallback callback)
	{
		super(callback);
	}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, Object source)
	{
		url = (String) source;
		// The form with headers is the one that takes a network URL.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
