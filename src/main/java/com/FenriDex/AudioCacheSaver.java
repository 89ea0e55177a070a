package com.FenriDex;

import android.content.Intent;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the file of that name and
 * reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		showForeground(R.id.audio_cache_save_notification, R.string.status_saving_cache);

		String name = intent.getStringExtra("com.FenriDex.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(name);

		if (map != null)
		{
			save(map, name, intent);
		}
		else
		{
			broadcast("ERROR", intent);
		}
	}
}
