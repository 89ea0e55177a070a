package com.FenriDex;

import android.content.Intent;

import java.io.File;

/**
 * Reads the cache map file named by FILENAME, registers the map with AudioCacheService under that
 * name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String name = intent.getStringExtra("com.FenriDex.extra.FILENAME");

		try
		{
			File file = getFileStreamPath(name);

			if (!file.exists())
			{
				broadcast("FILE_NOT_FOUND", intent);
				return;
			}

			AudioCacheMap map = AudioCacheMap.load(file);

			if (!cancelled)
			{
				AudioCacheService.putCacheMap(name, map);
			}
			broadcast(cancelled ? "CANCELLED" : "LOADED", intent);
		}
		catch (Exception e)
		{
			broadcast("ERROR", intent);
		}
	}
}
