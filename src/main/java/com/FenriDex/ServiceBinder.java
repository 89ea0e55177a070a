package com.FenriDex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to their clients: it holds the service
 * weakly, so a client that keeps the binder does not keep the service alive.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<S>(service);
	}
}
