package com.FenriDex;

/**
 * A live stream's state as its server's status page tells it.
 */
public class StreamMetadata
{
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	// Non-zero while the server has a source.
	public final int online;
	public final int currentListeners;
	// Unique listeners.
	public final int totalListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String name;

	public StreamMetadata(int online, int currentListeners, int totalListeners, int peakListeners, int maxListeners, int bitrate, String name)
	{
		this.online = online;
		this.currentListeners = currentListeners;
		this.totalListeners = totalListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.name = name;
	}

	/**
	 * The one instance that stands for 'no status'; callers compare by identity.
	 */
	public static StreamMetadata empty()
	{
		return EMPTY;
	}

	/**
	 * The song now playing, or "".
	 */
	public String getName()
	{
		return name;
	}
}
