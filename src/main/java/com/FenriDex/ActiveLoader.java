package com.FenriDex;

/**
 * What the screens hold of AudioCacheService while they are bound to it; the service implements
 * it and tells a CacheStatusListener of every status change in its cache.
 */
public interface ActiveLoader
{
	interface CacheStatusListener
	{
		void onStatusChanged(String item, CacheItem.CacheState state);
	}
}
