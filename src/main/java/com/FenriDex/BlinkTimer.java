package com.FenriDex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use it
 * to blink the time while playback is paused.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if (running)
			{
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkTimer(Runnable task)
	{
		this.task = task;
	}

	/**
	 * The first tick comes one interval after the start; starting a running timer does nothing.
	 */
	public void start()
	{
		if (!running)
		{
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
