package com.FenriDex;

import android.content.Context;

/**
 * The listener's playback preferences, kept in the "com.FenriDex.AudioActivity" preferences that
 * the station screens share (beside their playlist and repeat modes).
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** The player type named under "PLAYER_TYPE"; STREAM while none is kept. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.valueOf(context.getSharedPreferences("com.FenriDex.AudioActivity", Context.MODE_PRIVATE)
										 .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
