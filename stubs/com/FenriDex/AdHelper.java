package com.FenriDex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is part of this app, so it shows no ad. It keeps the
 * screens' calls working and hides the space that was kept for the ad.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/**
	 * Would load an ad into the container; here the container is emptied and hidden.
	 */
	public static void loadAd(Activity activity, LinearLayout container)
	{
		if (container != null)
		{
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	/**
	 * Would refresh the ad when a screen comes back; with no ad there is nothing to do.
	 */
	public static void refresh()
	{
	}
}
