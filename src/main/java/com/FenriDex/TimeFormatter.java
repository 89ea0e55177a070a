package com.FenriDex;

import java.util.Locale;

/**
 * Formats a playback position for the controls bar.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative positions
	 * read as 0:00.
	 */
	public static String format(int millis)
	{
		final int seconds = Math.max(millis, 0) / 1000;
		final int hours = seconds / 3600;

		if (hours > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}

		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
