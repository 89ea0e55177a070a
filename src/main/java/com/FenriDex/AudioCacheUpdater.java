package com.FenriDex;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED records a finished download in a cache map that is no longer current: the map
 * registered under AUDIO_CACHE_FILENAME, else the one in that file, else a new one. KEY gets the
 * file at PATH and is marked downloaded, and the map is saved to its file (SAVED, CANCELLED or
 * ERROR).
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		showForeground(R.id.audio_cache_update_notification, R.string.status_saving_cache);

		if (!"com.FenriDex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}

		String name = intent.getStringExtra("com.FenriDex.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.FenriDex.extra.KEY");
		AudioCacheMap map = AudioCacheService.getCacheMap(name);

		try
		{
			if (map == null)
			{
				File file = getFileStreamPath(name);

				map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}

			map.setFilePath(key, intent.getStringExtra("com.FenriDex.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

			save(map, name, intent);
		}
		catch (Exception e)
		{
			broadcast("ERROR", intent);
		}
	}
}
