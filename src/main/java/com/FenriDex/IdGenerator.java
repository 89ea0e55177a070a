package com.FenriDex;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique for the life of the process, for PendingIntent request codes and
 * notification ids.
 */
public final class IdGenerator
{
	private static final AtomicInteger nextId = new AtomicInteger(1);

	private IdGenerator()
	{
	}

	public static int next()
	{
		return nextId.getAndIncrement();
	}
}
