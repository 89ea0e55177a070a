package com.FenriDex;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * The IntentServices that work for AudioCacheService. Each reports the outcome of a request as the
 * local broadcast "com.FenriDex.NAME.broadcast.OUTCOME", carrying the request's extras. Stopping a
 * service cancels the request it is working on.
 */
abstract class AudioCacheWorker extends IntentService
{
	volatile boolean cancelled;

	AudioCacheWorker(String name)
	{
		super(name);
	}

	final void broadcast(String outcome, Intent request)
	{
		Intent intent = new Intent("com.FenriDex." + getClass().getSimpleName() + ".broadcast." + outcome);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * For a service started with startForegroundService, which must call startForeground on
	 * Android O and later; the channel is the one AudioCacheService makes.
	 */
	final void showForeground(int id, int titleId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setContentTitle(getString(titleId))
					.build());
		}
	}

	/**
	 * Writes the map to the named file through a ".part" file and reports SAVED, CANCELLED or
	 * ERROR.
	 */
	final void save(AudioCacheMap map, String name, Intent request)
	{
		try
		{
			File file = getFileStreamPath(name);
			File part = new File(file.getPath() + ".part");

			map.save(part);

			if (cancelled)
			{
				part.delete();
			}
			broadcast(cancelled ? "CANCELLED" : part.renameTo(file) ? "SAVED" : "ERROR", request);
		}
		catch (Exception e)
		{
			broadcast("ERROR", request);
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}
}
