package com.FenriDex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: runs the app under Robolectric with the stub station server, shows
 * the launcher, opens the station named by -Dstation and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		StubStationServer.start();
		final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		print("Launcher", launcher);

		final String station = System.getProperty("station", "");
		final ListView list = (ListView) launcher.findViewById(android.R.id.list);
		for (int i = 0; i < MainActivity.STATIONS.length; i++)
		{
			if (MainActivity.STATIONS[i].getSimpleName().equals(station))
			{
				list.performItemClick(list.getChildAt(i), i, i);
				final Intent intent = Shadows.shadowOf(launcher).getNextStartedActivity();
				final Activity screen = Robolectric.buildActivity(MainActivity.STATIONS[i].asSubclass(Activity.class), intent).setup().get();
				ShadowLooper.idleMainLooper();
				print(station, screen);
			}
		}
	}

	static void print(String heading, Activity activity)
	{
		System.out.println("==== " + heading + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent + (view instanceof ListView || view.getClass().getSimpleName().equals("RecyclerView") ? "  - " : ""));
			}
		}
	}
}
