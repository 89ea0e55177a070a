package com.FenriDex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		final StationHarness app = new StationHarness();
		print("Launcher", Robolectric.buildActivity(MainActivity.class).setup().get());

		for (Class<?> station : MainActivity.STATIONS)
		{
			if (station.getSimpleName().equals(System.getProperty("station", "")))
			{
				print(station.getSimpleName(), app.open(station.asSubclass(Activity.class)).get());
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
				print(((ViewGroup) view).getChildAt(i), indent + (view instanceof android.widget.ListView || view.getClass().getSimpleName().equals("RecyclerView") ? "  - " : ""));
			}
		}
	}
}
