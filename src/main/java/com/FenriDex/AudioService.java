package com.FenriDex;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback service. So far only what the playlist services call: the two static hooks by
 * which they hand a running service the playlist they loaded or expanded.
 */
public class AudioService extends Service
{
	/** The service while it runs (set and cleared on the main thread). */
	private static volatile AudioService running;

	private Playlist playlist;

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy()
	{
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	/** A playlist service read this playlist from its file. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * A playlist service expanded this playlist; it passes the playlist as it was before
	 * expanding. An empty one (the seed the screens hand over) changes nothing.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null && playlist.size() > 0) handOver(playlist);
	}

	/**
	 * On the main thread, a running service that holds the same playlist takes this one, keeping
	 * its current track where the new playlist has it.
	 */
	private static void handOver(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				final AudioService service = running;

				if (service != null && playlist != null && playlist.isSameAs(service.playlist))
				{
					final int index = playlist.indexOf(service.playlist.getCurrentItem());
					if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
					service.playlist = playlist;
				}
			}
		});
	}
}
