package com.FenriDex;

import android.content.Context;

/**
 * The app's name as the screens put it in shared text ("Listening to ...").
 */
public final class AppUtils
{
	private AppUtils()
	{
	}

	/**
	 * The resource id of the app's label, which the screens keep in appNameResId and pass to
	 * getDisplayName; 0 if the label is not a resource.
	 */
	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The text of the given string resource; for 0 or -1, the app's label as the system shows it.
	 */
	public static String getDisplayName(Context context, int nameResId)
	{
		if (nameResId != 0 && nameResId != -1)
		{
			return context.getString(nameResId);
		}

		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
