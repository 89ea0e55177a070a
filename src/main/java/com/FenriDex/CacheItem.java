package com.FenriDex;

/**
 * One entry of the audio cache, kept under its URI: the state shown for it, whether its file is
 * downloaded, the name of that file in the cache folder, and how far it was played.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String fileName = "";
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
