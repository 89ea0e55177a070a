package com.FenriDex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, opened by the caller with AssetManager.openFd (or, in
 * HttpTrackInfoTask, of a remote file).
 */
public class AssetInfoTask extends TrackInfoTask<Object, AudioMetadata>
{
	public interface AssetInfoTaskCallback
	{
		// The file was read; a tag it lacks is null.
		void onInfoSuccess(String url, AudioMetadata metadata);

		// The file could not be read.
		void onInfoError(String url);
	}

	private final AssetInfoTaskCallback callback;

	public AssetInfoTask(AssetInfoTaskCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected AudioMetadata doInBackground(Object... sources)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			setDataSource(retriever, sources[0]);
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

	protected void setDataSource(MediaMetadataRetriever retriever, Object source)
	{
		final AssetFileDescriptor file = (AssetFileDescriptor) source;
		retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
