package com.FenriDex;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL; the answer goes to an AssetInfoTask's callback.
 */
public class HttpTrackInfoTask extends TrackInfoTask<String, AudioMetadata>
{
	private final AssetInfoTask.AssetInfoTaskCallback callback;

	public HttpTrackInfoTask(AssetInfoTask.AssetInfoTaskCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected AudioMetadata doInBackground(String... urls)
	{
		url = urls[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The form with headers is the one that takes a network URL.
			retriever.setDataSource(url, new HashMap<String, String>());
			return new AudioMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata)
	{
		if (metadata != null)
		{
			callback.onInfoSuccess(url, metadata);
		}
		else
		{
			callback.onInfoError(url);
		}
	}
}
