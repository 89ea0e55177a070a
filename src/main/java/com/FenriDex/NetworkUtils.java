package com.FenriDex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, for callers with no Context at hand: it asks the
 * ConnectivityManager of this process's application.
 */
public class NetworkUtils
{
	/**
	 * The application of this process (ActivityThread.currentApplication), or null before there
	 * is one.
	 */
	static Context getApplicationContext()
	{
		try
		{
			return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static NetworkInfo getActiveNetwork()
	{
		Context context = getApplicationContext();
		ConnectivityManager manager = context != null ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;

		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isOnline()
	{
		NetworkInfo network = getActiveNetwork();

		return network != null && network.isConnected();
	}

	public static boolean isWifi()
	{
		NetworkInfo network = getActiveNetwork();

		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
